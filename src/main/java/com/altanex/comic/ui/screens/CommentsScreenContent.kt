/*
 * Draws the body of a local work's comment sheet for CommentsScreen: the header with the count and
 * close button, the thread (each root, its first reply, the rest behind the expand button, and the
 * footer line) and the input with the reply target. All state stays in CommentsScreen; the list
 * items (ParentCommentItem, ChildCommentItem, ExpandRepliesButton) read and write it through
 * small MutableState views over the values and setters passed in.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalComment
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.launch

/**
 * A reply to a reply is filed under its root with the replied author named; a reply to a root
 * goes under that root. A comment the workspace refuses (blank, over 500 characters) keeps the
 * draft and says so in the snackbar.
 */
@Composable
internal fun CommentsScreenContent(
    snackbarHostState: SnackbarHostState,
    rootComments: List<LocalComment>,
    comments: List<LocalComment>,
    workspace: LocalWorkspace,
    onOpenCreator: (String) -> Unit,
    expandedIds: List<Int>,
    onExpandedIdsChange: (List<Int>) -> Unit,
    replyTarget: LocalComment?,
    onReplyIdChange: (Int?) -> Unit,
    onSelectedIdChange: (Int?) -> Unit,
    draft: String,
    onDraftChange: (String) -> Unit,
    requester: FocusRequester,
    workId: Int,
    context: Context,
    inputFocused: Boolean,
    onInputFocusedChange: (Boolean) -> Unit,
    deletedFeedback: Boolean,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val expanded = stateOf(expandedIds, onExpandedIdsChange)
    val replyId = stateOf(replyTarget?.id, onReplyIdChange)
    val selectedId = stateOf<Int?>(null, onSelectedIdChange)
    Box(Modifier.fillMaxWidth().fillMaxHeight(0.74f).testTag("comments-sheet")) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("评论 ${comments.size}", Modifier.padding(start = 16.dp), color = paperWhite, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                SocialCloseButton(onBack, Modifier.padding(end = 8.dp))
            }
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), contentPadding = PaddingValues(bottom = 12.dp)) {
                rootComments.forEach { root ->
                    item(key = root.id) {
                        with(ParentCommentItem(root, onOpenCreator, replyId, selectedId, workspace, requester)) { Content() }
                    }
                    // The first reply always shows; the rest only while the root is expanded.
                    val replies = comments.filter { it.parentId == root.id }
                    items(if (root.id in expandedIds) replies else replies.take(1), key = { it.id }) { child ->
                        with(ChildCommentItem(child, onOpenCreator, replyId, selectedId, workspace, requester)) { Content() }
                    }
                    if (replies.size > 1) {
                        item(key = "expand-${root.id}") {
                            with(ExpandRepliesButton(root, replies, expanded)) { Content() }
                        }
                    }
                }
                item(key = "footer") { with(EmptyCommentsText(rootComments)) { Content() } }
            }
            if (deletedFeedback) Text("评论已删除", Modifier.padding(start = 12.dp, top = 4.dp), color = cyan, fontSize = 12.sp)
            // Tapping the reply target cancels the reply.
            if (replyTarget != null) Text("回复 ${replyTarget.author}", Modifier.padding(start = 12.dp, top = 4.dp).clickable { onReplyIdChange(null) }, color = cyan, fontSize = 12.sp)
            Row(
                Modifier.fillMaxWidth().height(58.dp).background(socialSheetColor).border(0.5.dp, inkLine).padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicTextField(
                    draft,
                    onDraftChange,
                    Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(10.dp)).focusRequester(requester).onFocusChanged { onInputFocusedChange(it.isFocused) }.testTag("comment-input"),
                    textStyle = TextStyle(paperWhite, 13.sp),
                    cursorBrush = SolidColor(cyan),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxSize().background(Color(0xFF3B3B46)).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                            if (draft.isEmpty()) Text(if (replyTarget == null) "写下你的评论…" else "回复 ${replyTarget.author}", color = mutedWhite, fontSize = 13.sp)
                            inner()
                        }
                    },
                )
                if (inputFocused) Text("${draft.length}/500", color = mutedWhite, fontSize = 10.sp)
                TextButton(
                    onClick = {
                        val parentId = replyTarget?.let { it.parentId ?: it.id }
                        val replyTo = replyTarget?.takeIf { it.parentId != null }?.author
                        if (workspace.comment(workId, draft, parentId, replyTo)) {
                            onDraftChange("")
                            onReplyIdChange(null)
                        } else {
                            scope.launch { snackbarHostState.showSnackbar("评论需为 1 到 500 字") }
                        }
                    },
                    modifier = Modifier.size(width = 72.dp, height = 30.dp).clip(CircleShape).background(if (draft.isNotBlank()) Color(0xFF00F0E6) else Color(0xFF34343E)).testTag("comment-send"),
                    enabled = draft.isNotBlank(),
                ) {
                    Icon(socialSubmitIcon, "发布", Modifier.size(14.dp), tint = if (draft.isNotBlank()) Color(0xFF1A1A2A) else mutedWhite)
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp))
    }
}
