/*
 * Shows the comment thread for one work as a full-height bottom sheet over a blurred, dimmed copy
 * of the work's cover, with a second sheet of actions for a long-pressed comment. CommentsScreen
 * holds all UI state and the filtered comment lists, then hands them with setter lambdas to
 * CommentsScreenContent, which draws the thread and the input. A long press sets the selected id,
 * which opens the action sheet. Its choices write back into the same state: replying sets the
 * reply target and focuses the shared FocusRequester, deleting triggers brief feedback, and
 * reporting goes out through onReport. CommentRow draws a single comment, indented when nested.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalComment
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.CrimsonSoft
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.delay

/**
 * Seeds comments for workId whenever it changes, then lists only comments of that work whose
 * author is not blocked; roots are those with no parentId. Ids, draft and expansion survive
 * recreation through rememberSaveable, but sheetOpen and deletedFeedback reset. The selected and
 * reply targets are looked up in the filtered list, so a comment that is deleted or whose author
 * is blocked closes the action sheet and drops the reply target. Deleting only marks feedback when
 * deleteComment returns true; the feedback flag clears itself after 1800 ms because the effect is
 * keyed on it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable fun CommentsScreen(onBack:()->Unit,onOpenCreator:(String)->Unit,workId:Int=1,onReport:(Int)->Unit={}){val context=LocalContext.current;val workspace=remember{LocalWorkspace.get(context)};LaunchedEffect(workId){workspace.seedComments(workId)};var expandedIds by rememberSaveable{mutableStateOf(listOf<Int>())};var selectedId by rememberSaveable{mutableStateOf<Int?>(null)};var replyId by rememberSaveable{mutableStateOf<Int?>(null)};var draft by rememberSaveable{mutableStateOf("")};var sheetOpen by remember{mutableStateOf(false)};var deletedFeedback by remember{mutableStateOf(false)};LaunchedEffect(deletedFeedback){if(deletedFeedback){delay(1800);deletedFeedback=false}};val comments=workspace.comments.filter{it.workId==workId&&it.author !in workspace.blockedAuthors};val rootComments=comments.filter{it.parentId==null};val selected=comments.firstOrNull{it.id==selectedId};val replyTarget=comments.firstOrNull{it.id==replyId};val requester=remember{FocusRequester()};val snackbarHostState=remember{SnackbarHostState()};rememberCoroutineScope();val coverAsset=workspace.assets.firstOrNull{it.id==workId && !it.deleted};
 // Blurred, dimmed cover of the work behind the sheet
 if(coverAsset!=null){AssetPreview(coverAsset,Modifier.fillMaxSize().blur(14.dp));Box(Modifier.fillMaxSize().background(InkBlack.copy(alpha=.35f)))}
 // skipPartiallyExpanded opens the sheet fully, and dismissing it leaves the screen through onBack
 // rather than only hiding the sheet.
 ModalBottomSheet(onDismissRequest=onBack,sheetState=rememberModalBottomSheetState(skipPartiallyExpanded=true),containerColor=SocialSheetColor){
 // Each state value goes in with a lambda that writes it back here, so the content never owns the
 // state; the selectedId setter is what a long press uses to open the action sheet below.
 CommentsScreenContent(snackbarHostState, rootComments, comments, workspace, onOpenCreator, expandedIds, { expandedIds = it }, replyTarget, { replyId=it }, { selectedId=it }, draft, { draft=it }, requester, workId, context, sheetOpen, { sheetOpen=it }, deletedFeedback, onBack)
 }
 // --- Long-press actions sheet ---
 if(selected!=null){ModalBottomSheet(onDismissRequest={selectedId=null},sheetState=rememberModalBottomSheetState(skipPartiallyExpanded=true),containerColor=SocialSheetColor){DarkSheetSystemBars();Spacer(Modifier.height(12.dp));val menuItemModifier=Modifier.fillMaxWidth().padding(horizontal=12.dp,vertical=5.dp).height(50.dp).background(Color(0xFF34343E),RoundedCornerShape(10.dp)).border(.5f.dp,InkLine,RoundedCornerShape(10.dp));TextButton(onClick={replyId=selected.id;selectedId=null;requester.requestFocus()},modifier=menuItemModifier){Text("回复评论",fontWeight=FontWeight.Bold)};if(selected.mine){TextButton(onClick={if(workspace.deleteComment(selected.id)){deletedFeedback=true;if(replyId==selected.id)replyId=null};selectedId=null},modifier=menuItemModifier){Text("删除自己的评论",color=CrimsonSoft,fontWeight=FontWeight.Bold)}}else{TextButton(onClick={selectedId=null;onReport(selected.id)},modifier=menuItemModifier){Text("举报该评论",color=CrimsonSoft,fontWeight=FontWeight.Bold)}};TextButton(onClick={selectedId=null},modifier=Modifier.fillMaxWidth().height(60.dp)){Text("取消",color=PaperWhite,fontWeight=FontWeight.Bold)}}}
}

/**
 * The whole row is one combined click target: a tap starts a reply and a long press opens the
 * actions. Nested rows get a 32 dp start inset instead of 12, a 14 dp avatar instead of 36, and
 * text shifted 18 dp. The header appends "▸ replyTo" only when replyTo is set. The like count is
 * only "1" or "0", taken from the user's own liked flag, and other users' authors get the pink
 * avatar accent. The bottom label is fixed text and is also a second reply trigger.
 */
@Composable
internal fun CommentRow(comment:LocalComment,nested:Boolean=false,onAuthorClick:(String)->Unit,onReply:()->Unit,onLongClick:()->Unit,onLike:()->Unit){Column(Modifier.fillMaxWidth().combinedClickable(onClick=onReply,onLongClick=onLongClick).padding(start=if(nested)32.dp else 12.dp,top=12.dp,end=12.dp,bottom=12.dp),verticalArrangement=Arrangement.spacedBy(7.dp)){Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(8.dp)){SocialAvatar(comment.author,Modifier.size(if(nested)14.dp else 36.dp).clickable{onAuthorClick(comment.author)},useAtlas=!comment.mine);Text(comment.author+if(comment.replyTo==null)"" else "  ▸  "+comment.replyTo,Modifier.weight(1f),color=MutedWhite,fontSize=13.sp,lineHeight=17.sp);Row(Modifier.clickable(onClick=onLike).padding(4.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(4.dp)){Icon(socialLikeIcon,if(comment.liked)"取消点赞" else "点赞",Modifier.size(14.dp),tint=if(comment.liked)Cyan else PaperWhite);Text(if(comment.liked)"1" else "0",color=PaperWhite,fontSize=12.sp,lineHeight=16.sp)}};Text(comment.text,Modifier.padding(start = if(nested)18.dp else 0.dp),color=PaperWhite,fontSize=14.sp,lineHeight=20.sp);Text("刚刚  回复",Modifier.padding(start = if(nested)18.dp else 0.dp).clickable(onClick=onReply),color=MutedWhite,fontSize=12.sp,lineHeight=16.sp)}}
