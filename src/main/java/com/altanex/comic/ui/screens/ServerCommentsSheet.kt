package com.altanex.comic.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Shows the comment list as a full-height bottom sheet. Root comments are followed by their direct
 * replies, and a footer line reports the load state. A fixed input bar sits under the list, and a
 * second sheet holds the actions for the row picked by a long press. The caller owns the rows, the
 * draft body and the reply target, so this function only reports changes through the callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ServerCommentsSheet(
    owner: String,
    rows: List<JSONObject>,
    total: Int,
    currentUserId: String,
    body: String,
    onBodyChange: (String) -> Unit,
    replyName: String,
    onCancelReply: () -> Unit,
    busy: Boolean,
    readOnly: Boolean,
    hasMore: Boolean,
    error: String,
    onLoadMore: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit,
    onLike: (JSONObject) -> Unit,
    onReply: (JSONObject) -> Unit,
    onDelete: (JSONObject) -> Unit,
    onReport: (JSONObject) -> Unit,
    onCreator: (String) -> Unit,
    submitting: Boolean,
    showSticker: Boolean = true,
) {
    // Holds the IDs of comments tapped for like. Tapping a row toggles its ID in or out of this
    // list before `onLike` runs. The list is keyed on `owner`, so it starts empty again when the
    // sheet is opened for a different owner.
    var optimisticLikes by rememberSaveable(owner) { mutableStateOf<List<String>>(arrayListOf()) }
    // Holds the ID of the row whose action sheet is open, and an empty string means no sheet is
    // open. The value survives recreation and resets when `owner` changes.
    var menu by rememberSaveable(owner) { mutableStateOf("") }
    var inputFocused by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val density = LocalDensity.current
    // Reads the IME inset in pixels and converts it to dp. A value above zero is taken to mean the
    // keyboard is showing.
    val keyboard = with(density) { WindowInsets.ime.getBottom(density).toDp() }
    val keyboardVisible = keyboard > 0.dp
    val metrics = LocalConfiguration.current
    val screen = metrics.screenHeightDp.dp
    // With the keyboard open, the sheet takes 65% of the space above it, kept between 240 and 583
    // dp. For example, an 800 dp screen with a 300 dp keyboard gives 325 dp. Without the keyboard
    // it takes 74% of the screen, capped at 583 dp, so the same 800 dp screen gives 583 rather
    // than 592.
    val height = if (keyboardVisible) {
        ((screen - keyboard) * 0.65f).coerceIn(240.dp, 583.dp)
    } else {
        (screen * 0.74f).coerceAtMost(583.dp)
    }
    // Looks up the row that the action sheet refers to. If that row leaves `rows`, for example
    // after a delete, this is null and the action sheet is no longer composed.
    val selected = rows.firstOrNull { it.optString("id") == menu }
    // The ID set lets the root filter below test in constant time whether a row's parent was
    // loaded.
    val ids = rows.map { it.getString("id") }.toSet()
    // Replies whose parent is not in the loaded rows are shown as top-level comments.
    val roots = rows.filter { label(it, "parent_id").let { parent -> parent.isBlank() || parent !in ids } }

    // Keyed on both values so focus is requested only once the action sheet is closed. The Reply
    // action sets the reply target and then clears `menu`. The effect then runs again with `menu`
    // blank and focuses the input.
    LaunchedEffect(replyName, menu) {
        if (replyName.isNotBlank() && menu.isBlank()) focus.requestFocus()
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        containerColor = socialSheetColor,
        dragHandle = null,
    ) {
        Column(
            Modifier.fillMaxWidth().height(height),
        ) {
            Row(
                Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header label is 44 dp wide including 16 dp of start padding. The pull handle
                // takes the remaining width between the label and the close button.
                Text("评论 $total", color = paperWhite, fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium, modifier = Modifier.width(44.dp).padding(start = 16.dp))
                SocialPullHandle(Modifier.weight(1f).padding(vertical = 20.dp))
                SocialCloseButton(onDismiss, Modifier.padding(end = 8.dp))
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // Each root is keyed by its ID so its lazy item and remembered state follow the
                // comment across reloads. Its direct replies are composed inside the same item.
                items(roots, key = { it.getString("id") }) { item ->
                    ServerCommentRow(item, false, readOnly, { onCreator(item.getString("user_id")) }, { onReply(item) }, { menu = item.getString("id") }) {
                        val id = item.getString("id")
                        // Toggles the ID: the first tap adds it and a second tap removes it. The
                        // caller's `onLike` is then told which row was tapped.
                        optimisticLikes = if (id in optimisticLikes) optimisticLikes - id else optimisticLikes + id
                        onLike(item)
                    }
                    // Scans all rows for each root to find rows whose `parent_id` equals that
                    // root's ID. These are drawn indented with the reply layout.
                    rows.filter { label(it, "parent_id") == item.getString("id") }.forEach { reply ->
                        ServerCommentRow(reply, true, readOnly, { onCreator(reply.getString("user_id")) }, { onReply(reply) }, { menu = reply.getString("id") }) {
                            val id = reply.getString("id")
                            optimisticLikes = if (id in optimisticLikes) optimisticLikes - id else optimisticLikes + id
                            onLike(reply)
                        }
                    }
                }
                // The empty state appears only when there are no rows and no load is running. This
                // avoids showing it during the first fetch.
                if (rows.isEmpty() && !busy) item { SocialEmpty("社区郑重等待你的品读。", "来写下本回的首条品读。") }
                // The footer picks one of four states in priority order: a tappable error for
                // retry, a loading line in read-only mode, an automatic load when more rows exist,
                // or an end marker.
                item {
                    Column(Modifier.padding(16.dp, 12.dp)) {
                        if (error.isNotBlank()) Text(error, color = mutedWhite, fontSize = 10.sp, modifier = Modifier.clickable(onClick = onRetry))
                        else if (readOnly) Text("陆续加载品读…", color = mutedWhite, fontSize = 10.sp, modifier = Modifier.testTag("server-comment-loading"))
                        else if (hasMore) LaunchedEffect(rows.size) { onLoadMore() }
                        else Text("品读陪伴 · 至此为止", color = mutedWhite, fontSize = 10.sp, modifier = Modifier.testTag("server-comment-end"))
                    }
                }
            }
            // Shown only while a reply target is set. Tapping it hands control to `onCancelReply`.
            if (replyName.isNotBlank()) Text("回复 $replyName", color = cyan, fontSize = 10.sp, modifier = Modifier.padding(start = 12.dp, top = 4.dp).clickable(onClick = onCancelReply))
            Row(
                Modifier.fillMaxWidth().height(58.dp).background(socialSheetColor).border(0.5.dp, inkLine).padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The field displays at most the first 300 characters of `body`. Every edit is
                // passed up through `onBodyChange`, and the caller stores the result. Focus
                // changes drive whether the counter is shown.
                BasicTextField(body.take(300), onBodyChange, Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(10.dp)).focusRequester(focus).onFocusChanged { inputFocused = it.isFocused }.testTag("server-comment-input"), textStyle = TextStyle(paperWhite, 13.sp), cursorBrush = SolidColor(cyan), decorationBox = { inner ->
                        Box(Modifier.fillMaxSize().background(Color(4282203462L)).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
                            // The placeholder is drawn under the text field's inner content and
                            // only while the body is blank.
                            if (body.isBlank()) Text("写下你的品读…", color = mutedWhite, fontSize = 13.sp)
                            inner()
                        }
                    })
                Row(Modifier.fillMaxHeight(), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The counter appears only while the input has focus. It uses a warning color
                    // from 250 characters and a different color at exactly 300.
                    if (inputFocused) Text("${body.length}/ 300", color = if (body.length == 300) Color(4294935420L) else if (body.length >= 250) Color(4294947180L) else mutedWhite, fontSize = 10.sp, lineHeight = 15.sp)
                    if (showSticker) Icon(socialStickerIcon, "贴纸", Modifier.size(18.dp), tint = mutedWhite)
                    // Submitting needs a non-empty body and no load or submit in progress. The
                    // background and icon tint change with whether the body is empty.
                    TextButton(onSubmit, Modifier.size(width = 85.dp, height = 30.dp).clip(CircleShape).background(if (body.isNotEmpty()) Color(4278137190L) else Color(4281611326L)), enabled = body.isNotEmpty() && !busy && !submitting) { Icon(socialSubmitIcon, "发布", modifier = Modifier.size(14.dp), tint = if (body.isNotEmpty()) Color(4279520554L) else mutedWhite) }
                }
            }
        }
    }
    // The action sheet is a separate modal bottom sheet layered over the comments sheet.
    // Dismissing it only clears `menu`.
    selected?.let { row ->
        ModalBottomSheet(onDismissRequest = { menu = "" }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = socialSheetColor, dragHandle = null) {
            DarkSheetSystemBars()
            Column(Modifier.fillMaxWidth().testTag("server-comment-actions").padding(top = 12.dp)) {
                // Reply calls `onReply` before closing the menu so the focus effect above sees the
                // new reply target together with the cleared menu.
                TextButton({ onReply(row); menu = "" }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp).height(50.dp).background(Color(4281611326L), RoundedCornerShape(10.dp)).border(0.5.dp, inkLine, RoundedCornerShape(10.dp)), enabled = !busy) { Text("回复", color = Color(4279520554L), fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium) }
                // The author of the row gets Delete and everyone else gets Report. Both clear
                // `menu` before calling out, so the sheet closes whatever the callback does.
                if (row.optString("user_id") == currentUserId) {
                    TextButton({ menu = ""; onDelete(row) }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp).height(50.dp).background(Color(4281611326L), RoundedCornerShape(10.dp)).border(0.5.dp, inkLine, RoundedCornerShape(10.dp)), enabled = !busy) { Text("删除", color = Color(4279520554L), fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium) }
                } else {
                    TextButton({ menu = ""; onReport(row) }, Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp).height(50.dp).background(Color(4281611326L), RoundedCornerShape(10.dp)).border(0.5.dp, inkLine, RoundedCornerShape(10.dp)), enabled = !busy) { Text("举报", color = Color(4279520554L), fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium) }
                }
                // Close is never disabled, so the sheet can always be dismissed even while `busy`.
                TextButton({ menu = "" }, Modifier.fillMaxWidth().height(60.dp)) { Text("关闭", color = mutedWhite, fontSize = 14.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium) }
            }
        }
    }
}

/**
 * Draws one comment, either at root size or at the smaller indented reply size. Tapping the row or
 * its reply label calls `onReply`. A long press anywhere calls `onSecondary`, and the like row
 * calls `onLike`. When `busy` is set, the row, the like control and the reply label stop
 * responding.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ServerCommentRow(
    item: JSONObject,
    reply: Boolean,
    busy: Boolean,
    onAvatar: () -> Unit,
    onReply: () -> Unit,
    onSecondary: () -> Unit,
    onLike: () -> Unit,
) {
    val id = item.getString("id")
    val avatar = label(item, "avatar_url")
    // The interaction source is remembered per comment ID. The row's pressed highlight comes from
    // this source rather than from a ripple, because the ripple indication is turned off.
    val source = remember(id) { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Column(
        Modifier
            .fillMaxWidth()
            .testTag("server-comment-$id")
            .background(if (pressed) Color(4282203462L) else Color.Transparent)
            .combinedClickable(interactionSource = source, indication = null, enabled = !busy, onClick = onReply, onLongClick = onSecondary)
            .padding(start = if (reply) 31.dp else 12.dp, top = if (reply) 7.dp else 15.dp, end = 12.dp, bottom = if (reply) 7.dp else 17.dp),
        verticalArrangement = Arrangement.spacedBy(if (reply) 2.5.dp else 4.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(if (reply) 4.dp else 6.5.dp), verticalAlignment = Alignment.CenterVertically) {
            // The avatar and nickname open the creator through `onAvatar` and still answer a long
            // press with the action menu.
            Box(Modifier.size(if (reply) 14.dp else 36.5.dp).clip(CircleShape).combinedClickable(onLongClick = onSecondary, onClick = onAvatar)) {
                // Only avatar paths under the client media route are loaded, using the last path
                // segment as the media ID. Any other value falls back to the default avatar.
                if (avatar.startsWith("/api/client/media/")) ServerMediaPreview(avatar.substringAfterLast('/'), false, Modifier.fillMaxSize()) else DefaultProfileAvatar(Modifier.fillMaxSize())
            }
            Text(label(item, "nickname"), Modifier.weight(1f).combinedClickable(onLongClick = onSecondary, onClick = onAvatar), color = mutedWhite, fontSize = if (reply) 12.sp else 14.sp, fontWeight = FontWeight.Normal, lineHeight = if (reply) 18.sp else 21.sp)
            Row(
                Modifier.testTag("server-comment-like-$id").combinedClickable(enabled = !busy, onLongClick = onSecondary, onClick = onLike).padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The `liked` flag and the like count both come straight from the row's JSON, so
                // the icon and count change only when the caller supplies updated rows.
                Icon(if (item.optBoolean("liked")) socialLikedIcon else socialLikeIcon, if (item.optBoolean("liked")) "取消点赞" else "点赞", Modifier.size(14.dp), tint = if (item.optBoolean("liked")) cyan else paperWhite)
                Text(item.optInt("likes").toString(), color = paperWhite, fontSize = 11.sp, lineHeight = 16.5.sp)
            }
        }
        Text(label(item, "body"), Modifier.padding(start = if (reply) 18.dp else 0.dp), color = paperWhite, fontSize = if (reply) 12.sp else 14.sp, lineHeight = if (reply) 18.sp else 21.sp)
        Row(Modifier.padding(start = if (reply) 18.dp else 0.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Text(commentDate(label(item, "created_at")), color = mutedWhite, fontSize = 11.sp, lineHeight = 16.5.sp)
            Text("回复", Modifier.combinedClickable(enabled = !busy, onLongClick = onSecondary, onClick = onReply), color = mutedWhite, fontSize = 11.sp, lineHeight = 16.5.sp)
        }
    }
}

/**
 * Formats an ISO-8601 instant as relative or calendar text in the device time zone. If parsing
 * fails, the raw string is returned unchanged.
 */
private fun commentDate(value: String): String = try {
    val zone = ZoneId.systemDefault()
    val instant = Instant.parse(value).atZone(zone)
    // A negative gap, meaning a timestamp ahead of the device clock, is clamped to zero and shows
    // as "just now".
    val seconds = Duration.between(instant.toInstant(), Instant.now()).seconds.coerceAtLeast(0)
    when {
        seconds < 60 -> "刚刚"
        // The division truncates. For example, 150 seconds gives 2 minutes, and 7,200 seconds in
        // the next branch gives 2 hours.
        seconds < 3_600 -> "${seconds / 60}分钟前"
        seconds < 86_400 -> "${seconds / 3_600}小时前"
        // Times more than a day old show month and day when they fall in the current local year,
        // and the full date otherwise.
        instant.year == LocalDate.now(zone).year -> instant.format(DateTimeFormatter.ofPattern("MM-dd"))
        else -> instant.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
    }
} catch (_: Throwable) { value }
