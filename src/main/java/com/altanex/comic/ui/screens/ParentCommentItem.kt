/*
 * Renders one top-level comment in a lazy list by building three click handlers and handing them,
 * with the comment, to CommentRow. Reply and select write this comment's id into MutableState
 * slots shared with the rest of the screen. Reply also moves focus through the FocusRequester, and
 * like passes the id to the workspace.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.altanex.comic.model.LocalComment
import com.altanex.comic.model.LocalWorkspace

internal class ParentCommentItem(
    private val parent: LocalComment,
    private val onOpenCreator: (String) -> Unit,
    private val replyId: MutableState<Int?>,
    private val selectedId: MutableState<Int?>,
    private val workspace: LocalWorkspace,
    private val focus: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Keyed on replyId and parent, so the same lambda survives recomposition and is rebuilt
        // only when either changes, capturing the current id.
        val onReply = remember(replyId, parent) { {
            replyId.value = parent.id
            focus.requestFocus()
            Unit
        } }
        val onSelect = remember(selectedId, parent) { { selectedId.value = parent.id } }
        val onLike = remember(workspace, parent) { { workspace.likeComment(parent.id) } }

        CommentRow(
            parent,
            onAuthorClick = onOpenCreator,
            onReply = onReply,
            onLongClick = onSelect,
            onLike = onLike,
        )
    }
}
