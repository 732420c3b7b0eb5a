/*
 * Renders one comment in a lazy list by passing the captured comment to ServerCommentRow with four
 * click handlers built from the captured callbacks, selection state and focus requester.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import org.json.JSONObject

/**
 * The value stored into selectedId on selection is the separate id parameter, not a field read
 * from row.
 */
internal class ServerCommentItem(
    private val row: JSONObject,
    private val nested: Boolean,
    private val busy: Boolean,
    private val onCreator: (String) -> Unit,
    private val onReply: (JSONObject) -> Unit,
    private val selectedId: MutableState<String?>,
    private val id: String?,
    private val onLike: (JSONObject) -> Unit,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The reply handler calls onReply before requesting focus, so the reply target is set
        // before the input gains focus. The user_id lookup runs only when the creator is clicked,
        // and getString throws if the key is absent.
        ServerCommentRow(
            row,
            nested,
            busy,
            { onCreator(row.getString("user_id")) },
            { onReply(row); focus.requestFocus() },
            { selectedId.value = id },
            { onLike(row) },
        )
    }
}
