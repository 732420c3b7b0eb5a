/*
 * Renders one reply under a parent comment, like a top-level comment but with isReply = true sent
 * to CommentRow. Its reply, select and like handlers act on the child's own id, so answering a
 * reply targets that reply rather than its parent.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import com.altanex.comic.model.LocalComment
import com.altanex.comic.model.LocalWorkspace

internal class ChildCommentItem(
    private val child: LocalComment,
    private val onOpenCreator: (String) -> Unit,
    private val replyId: MutableState<Int?>,
    private val selectedId: MutableState<Int?>,
    private val workspace: LocalWorkspace,
    private val focus: FocusRequester,
) {
    @Composable
    fun LazyItemScope.Content() {
        val onReply = remember(replyId, child) { {
            replyId.value = child.id
            focus.requestFocus()
            Unit
        } }
        // Selection and reply live in separate states, so selecting a reply does not start a reply
        // to it, and the reverse.
        val onSelect = remember(selectedId, child) { { selectedId.value = child.id } }
        // Keyed on workspace as well as child, so a new workspace instance gets a fresh lambda
        // instead of a stale capture.
        val onLike = remember(workspace, child) { { workspace.likeComment(child.id) } }

        CommentRow(
            child,
            nested = true,
            onAuthorClick = onOpenCreator,
            onReply = onReply,
            onLongClick = onSelect,
            onLike = onLike,
        )
    }
}
