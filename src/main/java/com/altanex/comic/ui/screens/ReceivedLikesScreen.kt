/*
 * Shows a paged list of likes that other users gave the signed-in user's works, and lets the user
 * open a liked work, visit the liker's profile, or hide one notification. ReceivedLikesScreen
 * holds the paging state from rememberServerPagedRows along with its own delete state, and draws
 * each JSON row through ReceivedLikeCard, passing callbacks and an enabled flag. Deleting goes
 * through a confirm dialog. On confirm, the screen calls the server's delete endpoint off the main
 * thread and then drops the row locally by id. While a page load or a delete is running, refresh,
 * load-more and delete are held back.
 */
package com.altanex.comic.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.ImageNotSupported
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The top bar always renders. Everything below it depends on sign-in state, the paging state and
 * the local delete state.
 */
@Composable
fun ReceivedLikesScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenCloudWork: (String) -> Unit,
    onCreator: (String) -> Unit
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // Local screen state resets when the server or the signed-in profile changes.
    val epoch = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    // Pages the likes endpoint 30 rows at a time. The returned object supplies the rows, the busy,
    // error, hasLoaded and hasMore flags, and the refresh, retry, loadMore and removeWhere actions
    // used below.
    val rows = rememberServerPagedRows(session, "/api/client/notifications/likes", pageSize = 30)
    val items = rows.rows
    // These three values are keyed on epoch, so switching account or server throws away any
    // running-delete flag, stale error or open dialog.
    var deleting by remember(epoch) { mutableStateOf(false) }
    var actionError by remember(epoch) { mutableStateOf("") }
    var pendingDelete by remember(epoch) { mutableStateOf<JSONObject?>(null) }
    // A page load and a delete share one busy flag, so neither can start while the other is in
    // flight.
    val busy = rows.busy || deleting
    // A delete failure takes precedence over a paging error. Once it is cleared, any paging error
    // shows again.
    val screenError = actionError.ifBlank { rows.error }
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 12.dp, vertical = 7.dp)) {
            DetailTopBar("获得点赞", onBack, "刷新", {
                // Refresh is ignored while busy. It clears the old delete error first so that the
                // error cannot hide the refreshed result.
                if (!busy) { actionError = ""; rows.refreshLoaded() }
            })
        }
        if (!session.loggedIn) {
            ProActionButton("登录后查看点赞通知", onLogin)
            // Column is inline, so this return leaves the whole screen function. Signed-out users
            // get neither the list nor the dialog.
            return
        }
        if (screenError.isNotBlank()) {
            Column(Modifier.padding(12.dp)) {
                Text(screenError, color = Coral)
                TextButton({ actionError = ""; rows.retry() }) { Text("重试") }
            }
        }
        // The empty message appears only after a load has finished with nothing running and no
        // error. In every other case the list is drawn, even when it has no rows.
        if (rows.hasLoaded && items.isEmpty() && !busy && screenError.isBlank()) {
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) { Text("暂无收到的点赞", color = DimWhite) }
        } else LazyColumn(
            Modifier.weight(1f).testTag("received-likes-list"),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Rows are keyed by their id, so Compose keeps each item's identity when a row is
            // removed or a page is appended. Every row must carry an id.
            items(items, key = { it.getString("id") }) { row ->
                ReceivedLikeCard(
                    row,
                    {
                        // A work that is no longer available is not opened; a short toast appears
                        // instead.
                        if (row.optBoolean("post_available")) onOpenCloudWork(row.getString("post_id"))
                        else Toast.makeText(context, "作品已不可查看", Toast.LENGTH_SHORT).show()
                    },
                    {
                        // If the actor id is blank, tapping the author does nothing.
                        val profileId = row.optString("actor_profile_id").takeIf { id -> id.isNotBlank() }
                        if (profileId != null) onCreator(profileId)
                    },
                    { pendingDelete = row },
                    !busy
                )
            }
            // The footer appears only while more pages remain. It is hidden while an error shows,
            // which leaves Retry as the only way forward.
            if (rows.hasMore) item {
                if (screenError.isBlank()) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (busy) CircularProgressIndicator(Modifier.size(24.dp)) else TextButton({ rows.more() }) { Text("加载更多") }
                }
            }
        }
    }
    // The captured item stays usable after pendingDelete is cleared on confirm, because the
    // coroutine closes over it.
    pendingDelete?.let { item ->
        LanhuConfirmDialog(
            title = "删除这条点赞通知？",
            message = "仅隐藏这条通知，不会取消他人的点赞。",
            confirmLabel = "删除通知",
            onDismiss = { pendingDelete = null },
            onConfirm = {
                pendingDelete = null
                deleting = true
                scope.launch {
                    // The id lookup, the network call and the local removal all sit inside one
                    // runCatching. Any failure becomes actionError, with "删除失败" as the fallback
                    // text.
                    runCatching {
                        val notificationId = item.getString("id")
                        withContext(Dispatchers.IO) {
                            // The blocking network call runs on the IO dispatcher, not the UI
                            // thread.
                            session.deleteJson("/api/client/notifications/likes/$notificationId")
                        }
                        // The row is removed locally only after the server call returns without
                        // throwing, so nothing is refetched.
                        rows.removeRows { it.optString("id") == notificationId }
                    }.onFailure { failure ->
                        actionError = failure.displayMessage("删除失败")
                    }
                    // Runs after both success and failure, which re-enables the controls.
                    deleting = false
                }
            }
        )
    }
}

/**
 * Draws one notification: an author row with its own click and a delete button, then a body row
 * that opens the work.
 */
@Composable
fun ReceivedLikeCard(
    row: JSONObject,
    onOpen: () -> Unit,
    onCreator: () -> Unit,
    onDelete: () -> Unit,
    enabled: Boolean = true
) {
    // A blank actor name falls back to the generic "用户".
    val actor = row.label("actor_name").ifBlank { "用户" }
    val available = row.optBoolean("post_available")
    // Used only in the test tag, where a blank value falls back to actor_id.
    val creatorId = row.label("actor_profile_id")
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 120.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF1D1D28))
            .padding(11.dp)
            .testTag("received-like-${row.optString("id")}")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .testTag("received-like-author-${creatorId.ifBlank { row.label("actor_id") }}")
                    .clickable(
                        onClickLabel = "查看个人主页",
                        onClick = onCreator
                    ),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(32.dp)) {
                    val avatarMedia = row.optString("avatar_url")
                    // Only avatar paths under the client media route get a server preview, which
                    // receives the last path segment; for example "/api/client/media/abc" passes
                    // "abc". Any other value shows the default avatar.
                    if (avatarMedia.startsWith("/api/client/media/")) ServerMediaPreview(
                        avatarMedia.substringAfterLast('/'),
                        false,
                        Modifier.size(30.dp).clip(CircleShape)
                    ) else DefaultProfileAvatar(Modifier.size(30.dp))
                    // The thumb-up badge sits in the bottom-end corner of the 32dp box,
                    // overlapping the 30dp avatar.
                    Box(
                        Modifier.align(Alignment.BottomEnd).size(16.dp).background(Cyan, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { Icon(Icons.Outlined.ThumbUp, null, Modifier.size(11.dp), tint = InkBlack) }
                }
                Text(
                    actor,
                    color = PaperWhite,
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
            // Disabled when enabled is false, which the screen sets while anything is busy.
            IconButton(
                onClick = onDelete,
                enabled = enabled,
                modifier = Modifier.size(28.dp)
            ) {
                Icon(Icons.Outlined.Delete, "删除点赞通知", tint = DimWhite)
            }
        }
        Spacer(Modifier.height(17.dp))
        // The body is clickable only when the card is enabled and the work is available.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled && available, onClick = onOpen),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                // The wording changes with availability, so unavailable works still show who liked
                // them.
                Text(
                    if (available) "${actor}点赞了你的作品" else "${actor}点赞的作品已不可查看",
                    color = PaperWhite,
                    fontSize = 14.sp,
                    fontWeight = FontWeight(350),
                    lineHeight = 21.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(10.dp))
                // The raw created_at string is formatted with serverDate. A missing field gives an
                // empty string.
                Text(row.optString("created_at").serverDate(), color = MutedWhite, fontSize = 11.sp)
            }
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(3.dp)).background(InkBlack), contentAlignment = Alignment.Center) {
                // A thumbnail appears only when the work is available and has a media id. A mime
                // type starting with "video/" tells the preview to treat the media as video.
                // Otherwise a placeholder icon appears.
                if (available && !row.optString("media_id").isNullOrBlank()) ServerMediaPreview(row.getString("media_id"), row.optString("mime_type").startsWith("video/"), Modifier.fillMaxSize())
                else Icon(Icons.Outlined.ImageNotSupported, "作品不可查看", Modifier.size(20.dp), tint = DimWhite)
            }
        }
    }
}
