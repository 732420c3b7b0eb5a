/*
 * Renders a comment bottom sheet from JSON rows, with a title bar, a threaded list, status rows
 * and a reply input, as a composable extension on a caller's ColumnScope. The caller owns all data
 * and callbacks and passes them in. Three MutableStates are shared with the list items or written
 * back here: expanded reply threads, selected id and input focus. The list nests each root's
 * replies by matching parent_id to the root's id. The error, reply-target and notice rows, the
 * input and a delete confirmation overlay are drawn below or over the list depending on the flags
 * passed in.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.lanhuFontFamily
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

import org.json.JSONObject

/**
 * Holds one frame's snapshot of sheet state. Plain values are read once per composition, so the
 * caller must build a new instance to show changes, while the MutableState fields update in place.
 */
private class ServerCommentsSheetContent(
    private val count: Int,
    private val rows: List<JSONObject>,
    private val roots: List<JSONObject>,
    private val error: String,
    private val hasLoaded: Boolean,
    private val hasMore: Boolean,
    private val loading: Boolean,
    private val onLoadMore: () -> Unit,
    private val expanded: MutableState<List<String>>,
    private val selectedId: MutableState<String>,
    private val sheetHeight: Dp,
    private val focus: FocusRequester,
    private val body: String,
    private val focused: MutableState<Boolean>,
    private val busy: Boolean,
    private val replyName: String,
    private val selected: JSONObject?,
    private val deletedFeedback: Boolean,
    private val onCreator: (String) -> Unit,
    private val onReply: (JSONObject) -> Unit,
    private val onLike: (JSONObject) -> Unit,
    private val onRetry: () -> Unit,
    private val onCancelReply: () -> Unit,
    private val onBodyChange: (String) -> Unit,
    private val onSubmit: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
    DarkSheetSystemBars()
    // The whole sheet, including the delete overlay, is blurred by 12dp whenever a comment is
    // selected, and is sharp when selected is null.
    Box(Modifier.fillMaxWidth().testTag("server-comments-sheet").border(0.5.dp, Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.30f), Color.Transparent)), androidx.compose.foundation.shape.RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp,),).blur(if (selected == null) 0.dp else 12.dp)) {
        Column(Modifier.fillMaxWidth().height(sheetHeight)) {
            Box(Modifier.fillMaxWidth().height(49.dp)) { Text("${count}条评论", Modifier.align(Alignment.Center), color = paperWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 24.sp); IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.CenterEnd)) { CloseIcon() }; HorizontalDivider(Modifier.align(Alignment.BottomCenter), thickness = 0.5.dp, color = inkLine.copy(alpha = 0.30f)) }
            // weight(1f) gives the list whatever height is left inside sheetHeight after the 49dp
            // header and the rows below it.
            LazyColumn(Modifier.weight(1f).testTag("server-comments-list")) {
                // Items are emitted in roots order, each followed by its replies, an optional
                // toggle and a divider. getString throws a JSONException if a root lacks "id".
                // LazyColumn keys must be unique, so a duplicate id across roots and rows throws.
                roots.forEach { root ->
                    val rootId=root.getString("id"); val isReply=label(root,"parent_id").isNotBlank()
                    // A root whose own parent_id is non-blank is drawn as a reply. Roots are
                    // therefore not guaranteed to be top-level.
                    item(key="comment-$rootId") { CommentItem(root,isReply,busy,onCreator,onReply,selectedId,rootId,onLike,focus) }
                    // Only rows whose parent_id equals this root's id are listed under it. With 3
                    // matching replies and the root not in expanded, 1 is shown. Once the root is
                    // expanded, all 3 are shown.
                    val replies=rows.filter{label(it,"parent_id")==rootId}; val visible=if(expanded.value.contains(rootId)) replies else replies.take(1)
                    visible.forEach{reply -> item(key="comment-${reply.getString("id")}") { ReplyItem(reply,busy,onCreator,onReply,selectedId,onLike,focus) }}
                    // The toggle appears only when there is something to hide. With 0 or 1 reply,
                    // the root gets just its item and divider.
                    if(replies.size>1) item(key="toggle-$rootId") { ToggleItem(rootId,replies,expanded) }
                    item(key="divider-$rootId") { CommentDivider() }
                }
                // The footer is the only item without a key and always comes last, so paging state
                // stays under the list.
                item { FooterItem(loading,hasMore,busy,onLoadMore,hasLoaded,error,rows) }
            }
            // Retry is disabled while a send or a page load is running, which stops requests from
            // overlapping.
            if(error.isNotBlank()){Row(Modifier.padding(horizontal=12.dp),verticalAlignment=Alignment.CenterVertically){Text(error,Modifier.weight(1f),color=coral,fontSize=12.sp);TextButton(onClick=onRetry,enabled=!busy && !loading){RetryLabel()}}}
            // A non-blank replyName means a reply target is set. Cancel is locked while busy so
            // the target can't change mid-send.
            if(replyName.isNotBlank()){Row(Modifier.padding(horizontal=12.dp),verticalAlignment=Alignment.CenterVertically){Text("回复 $replyName",Modifier.weight(1f),color=mutedWhite,fontSize=12.sp);TextButton(onClick=onCancelReply,enabled=!busy){CancelReplyLabel()}}}
            // The notice says sent comments go to content safety review. It appears on focus and
            // stays after focus is lost as long as the body holds text.
            if(focused.value || body.isNotBlank())Text("发送后，评论将提交内容安全审核",Modifier.fillMaxWidth().background(Color(0xFF08080B)).padding(horizontal=12.dp).padding(top=7.dp),color=mutedWhite,fontSize=11.sp,lineHeight=15.sp)
    // Input edits are cut to the first 500 characters before reaching onBodyChange, so pasting 600
    // keeps 500. Focus changes write back to focused, which switches the corner radius from 24dp
    // to 10dp. Send is shown under the same condition as the notice but is enabled only when not
    // busy and the body is non-blank. A body of spaces therefore shows a grey, unclickable button.
    Row(Modifier.fillMaxWidth().background(Color(0xFF08080B)).padding(horizontal=12.dp,vertical=10.dp),horizontalArrangement=Arrangement.spacedBy(10.dp),verticalAlignment=Alignment.CenterVertically){val shape=if(focused.value)androidx.compose.foundation.shape.RoundedCornerShape(10.dp)else androidx.compose.foundation.shape.RoundedCornerShape(24.dp);BasicTextField(body,{onBodyChange(it.take(500))},Modifier.weight(1f).focusRequester(focus).onFocusChanged{focused.value=it.isFocused}.heightIn(min=38.dp).background(Color(0xFF222222),shape).border(0.5.dp,Brush.verticalGradient(listOf(Color.White.copy(alpha=0.30f),Color.White.copy(alpha=0.15f))),shape).padding(horizontal=15.dp,vertical=9.dp).testTag("server-comment-input"),enabled=!busy,textStyle=TextStyle(paperWhite,fontSize=14.sp,fontFamily=lanhuFontFamily,lineHeight=21.sp),maxLines=4,cursorBrush=SolidColor(cyan),decorationBox={inner->InputDecoration(body,inner)});if(focused.value || body.isNotBlank()){val enabled=!busy&&body.isNotBlank();Box(Modifier.widthIn(min=64.dp).heightIn(min=29.dp).testTag("server-comment-send").background(Brush.horizontalGradient(if(enabled)listOf(Color(0xFFBEB0FF),Color(0xFF79E3D4))else listOf(Color(0xFF49494C),Color(0xFF49494C))),androidx.compose.foundation.shape.RoundedCornerShape(24.dp)).clickable(enabled=enabled,role=Role.Button,onClick=onSubmit),contentAlignment=Alignment.Center){Text(if(busy)"发送中" else "发送",color=if(enabled)inkBlack else dimWhite,fontSize=14.sp,lineHeight=21.sp)}}}
        }
        // The confirmation is drawn last inside the Box, so it sits over the top of the list while
        // deletedFeedback is true.
        if(deletedFeedback)Column(Modifier.align(Alignment.TopCenter).padding(top=12.dp).size(135.dp).background(inkBlack.copy(alpha=0.90f),androidx.compose.foundation.shape.RoundedCornerShape(15.dp)).testTag("server-comment-delete-success"),verticalArrangement=Arrangement.Center,horizontalAlignment=Alignment.CenterHorizontally){Icon(Icons.Filled.CheckCircle,null,Modifier.size(32.dp),cyan);Spacer(Modifier.height(20.dp));Text("删除成功",color=paperWhite,fontSize=14.sp,lineHeight=21.sp)}
    }
    }
}
