/*
 * The share sheet of my own creator homepage: WeChat friend and Moments, copy link and the system
 * share (ServerCreatorShareOptions), and link management, where the public homepage link is made
 * with its reshare and public-likes choices or every homepage link is revoked. A channel chosen
 * before any public link exists opens link management first.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** The homepage share sheet of creator [id] ([profile] as loaded, [works] its works pager). */
@Composable
internal fun ServerCreatorShareSheet(id: String, profile: JSONObject, works: ServerPagedRows, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    val readCache = rememberServerReadCache(server)
    val own = id == server.profile?.optString("id")
    val user = remember(id) { mutableStateOf<JSONObject?>(profile) }
    val likes = remember(id) { mutableStateOf(emptyList<JSONObject>()) }
    val sharing = remember(id) { mutableStateOf<JSONObject?>(null) }
    val shareSheet = remember(id) { mutableStateOf(true) }
    val manageShare = remember(id) { mutableStateOf(false) }
    val pendingChannel = remember(id) { mutableStateOf("") }
    val actionPending = remember(id) { mutableStateOf(false) }
    val error = remember(id) { mutableStateOf("") }
    val shareNotice = remember(id) { mutableStateOf("") }
    val allowReshare = remember(id) { mutableStateOf(false) }
    val publicLikes = remember(id) { mutableStateOf(false) }
    val confirmPublic = remember(id) { mutableStateOf(false) }
    val refresh = remember(id) { mutableIntStateOf(0) }
    val busy = remember(id) { derivedStateOf { actionPending.value } }
    fun run(block: suspend () -> Unit) {
        if (actionPending.value) return
        actionPending.value = true
        error.value = ""
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                if (ownerCurrent(readCache)) error.value = failure.message ?: "操作失败，请重试"
            } finally {
                actionPending.value = false
            }
        }
    }
    LaunchedEffect(manageShare.value, refresh.intValue) {
        if (manageShare.value) runCatching { loadCreatorSharing(server, id, manageShare, readCache, sharing, allowReshare, publicLikes) }
    }
    // Both panels closed: the sheet is done.
    LaunchedEffect(shareSheet.value, manageShare.value) {
        if (!shareSheet.value && !manageShare.value) onDismiss()
    }
    BackHandler(onBack = onDismiss)
    ShareSheetFrame("server-creator-share-sheet", onDismiss, PaddingValues(16.dp)) {
        if (manageShare.value) {
            Text("主页链接", color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            val token = sharing.value?.optString("token")?.takeIf { it.isNotBlank() && it != "null" }
            Text(if (token != null) "公开链接：${openWorkUrl(server, token)}" else "尚未生成公开主页链接", color = MutedWhite, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LanhuChoiceIndicator(allowReshare.value, { allowReshare.value = it }, Modifier.testTag("creator-share-reshare"), accent = Cyan)
                Text("允许他人转发我的主页", color = PaperWhite, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LanhuChoiceIndicator(publicLikes.value, { publicLikes.value = it }, Modifier.testTag("creator-share-likes"), accent = Cyan)
                Text("公开我的获赞作品", color = PaperWhite, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(
                    onClick = { run { createPublicShare(server, id, allowReshare, publicLikes, confirmPublic, sharing, shareNotice, refresh) } },
                    enabled = !actionPending.value,
                    modifier = Modifier.testTag("creator-share-create"),
                ) { Text(if (token != null) "重新生成公开链接" else "生成公开链接", color = Cyan) }
                TextButton(
                    onClick = { run { revokeAllHomeShares(server, id, sharing, shareNotice, refresh) } },
                    enabled = !actionPending.value && token != null,
                    modifier = Modifier.testTag("creator-share-revoke"),
                ) { Text("撤回全部链接", color = Coral) }
            }
            // With a link made, the channel the owner first chose is offered again.
            if (token != null && pendingChannel.value.isNotBlank()) {
                TextButton(onClick = {
                    manageShare.value = false
                    shareSheet.value = true
                    pendingChannel.value = ""
                }) { Text("返回分享", color = PaperWhite) }
            }
        } else {
            Text("分享我的主页", color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            ShareActionRow(Modifier.fillMaxWidth()) { cell ->
                ServerCreatorShareOptions(
                    busy, shareNotice, readCache, actionPending, error, scope, "creator:$id", user, likes, sharing,
                    shareSheet, manageShare, pendingChannel, works, server, id, own, context,
                )(cell)
                LanhuShareOption("管理链接", cell, Icons.Outlined.Settings, enabled = !actionPending.value) {
                    shareSheet.value = false
                    manageShare.value = true
                }
            }
        }
        if (shareNotice.value.isNotBlank()) Text(shareNotice.value, color = Cyan, fontSize = 12.sp)
        if (error.value.isNotBlank()) Text(error.value, color = Coral, fontSize = 12.sp)
    }
}
