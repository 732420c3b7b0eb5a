/*
 * Renders one reply under a comment through ServerCommentRow, with the nested flag fixed to true
 * and the selection id taken from the reply itself.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import org.json.JSONObject

internal class ServerReplyItem(
    private val reply: JSONObject,
    private val busy: Boolean,
    private val onCreator: (String) -> Unit,
    private val onReply: (JSONObject) -> Unit,
    private val selectedId: MutableState<String?>,
    private val onLike: (JSONObject) -> Unit,
    private val focus: FocusRequester,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Both getString lookups, for user_id and id, run only when their click fires. A reply
        // missing either key therefore throws at that click, not during composition.
        ServerCommentRow(
            reply,
            true,
            busy,
            { onCreator(reply.getString("user_id")) },
            { onReply(reply); focus.requestFocus() },
            { selectedId.value = reply.getString("id") },
            { onLike(reply) },
        )
    }
}
