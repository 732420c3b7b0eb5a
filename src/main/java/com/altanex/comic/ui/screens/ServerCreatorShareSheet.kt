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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The homepage share sheet of creator [id] over the creator page's own states: [shareSheet] shows
 * the channels, [manageShare] the link management; closing drops both and a waiting channel.
 */
@Composable
internal fun ServerCreatorShareSheet(
    id: String, own: Boolean, busy: State<Boolean>, shareNotice: MutableState<String>, readCache: ServerReadCache,
    actionPending: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope, readKey: String, user: MutableState<JSONObject?>,
    likes: MutableState<List<JSONObject>>, sharing: MutableState<JSONObject?>, shareSheet: MutableState<Boolean>, manageShare: MutableState<Boolean>,
    pendingChannel: MutableState<String>, works: ServerPagedRows, server: ServerSession, allowReshare: MutableState<Boolean>,
    publicLikes: MutableState<Boolean>, confirmPublic: MutableState<Boolean>, refresh: MutableIntState,
) {
    // The context is read here, during composition, because the share options need it and it
    // cannot be read inside their click lambdas.
    val context = LocalContext.current
    // Every action in the sheet goes through the page's serverCreatorAction, so it shares the
    // page's actionPending guard. A tap while another page action runs is dropped without notice.
    // A failure after an account change clears the page, not just the sheet.
    fun run(block: suspend () -> Unit) =
        serverCreatorAction(scope, busy, readCache, actionPending, error, readKey, works, user, likes, sharing, shareSheet, manageShare, pendingChannel, shareNotice, block)
    // Closing clears shareSheet, manageShare and pendingChannel together. The outer page shows
    // this sheet while either flag is true, so leaving one set would keep the sheet open.
    val onDismiss = { closeShare(shareSheet, manageShare, pendingChannel) }
    // System back closes the sheet instead of leaving the creator page under it.
    BackHandler(onBack = onDismiss)
    ShareSheetFrame("server-creator-share-sheet", onDismiss, PaddingValues(16.dp)) {
        // When both flags are true, link management wins over the channel list.
        if (manageShare.value) {
            Text("主页链接", color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // org.json's optString gives "" for a missing key and "null" for a JSON null, and both
            // mean no public link here. For example, {"token":null} gives "null", so token is
            // null, the link line reads 尚未生成公开主页链接 and revoke stays disabled.
            val token = sharing.value?.optString("token")?.takeIf { it.isNotBlank() && it != "null" }
            Text(if (token != null) "公开链接：${openWorkUrl(server, token)}" else "尚未生成公开主页链接", color = MutedWhite, fontSize = 12.sp)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The two choices only change local state until a create call sends them. Their
                // starting values come from reloadCreator or from the load that runs when this
                // panel opens.
                LanhuChoiceIndicator(allowReshare.value, { allowReshare.value = it }, Modifier.testTag("creator-share-reshare"), accent = Cyan)
                Text("允许他人转发我的主页", color = PaperWhite, fontSize = 13.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LanhuChoiceIndicator(publicLikes.value, { publicLikes.value = it }, Modifier.testTag("creator-share-likes"), accent = Cyan)
                Text("公开我的喜欢列表", color = PaperWhite, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The same button makes or remakes the public link; only its label depends on
                // whether a token exists. It is disabled while any page action is pending.
                TextButton(
                    onClick = { run { createPublicShare(server, id, allowReshare, publicLikes, confirmPublic, sharing, shareNotice, refresh) } },
                    enabled = !actionPending.value,
                    modifier = Modifier.testTag("creator-share-create"),
                ) { Text(if (token != null) "重新生成公开链接" else "生成公开链接", color = Cyan) }
                // Revoking needs an existing link, so the button is also disabled while token is
                // null.
                TextButton(
                    onClick = { run { revokeAllHomeShares(server, id, sharing, shareNotice, refresh) } },
                    enabled = !actionPending.value && token != null,
                    modifier = Modifier.testTag("creator-share-revoke"),
                ) { Text("撤回全部链接", color = Coral) }
            }
            // With a link made, the channel the owner first chose is offered again.
            if (token != null && pendingChannel.value.isNotBlank()) {
                // Back to the channel list: pendingChannel is cleared here so that reopening
                // management later does not offer this return again.
                TextButton(onClick = {
                    manageShare.value = false
                    shareSheet.value = true
                    pendingChannel.value = ""
                }) { Text("返回分享", color = PaperWhite) }
            }
        } else {
            Text("分享我的主页", color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // ServerCreatorShareOptions returns a composable that is called with each cell, so its
            // channels share the row with the manage option below.
            ShareActionRow(Modifier.fillMaxWidth()) { cell ->
                ServerCreatorShareOptions(
                    busy, shareNotice, readCache, actionPending, error, scope, readKey, user, likes, sharing,
                    shareSheet, manageShare, pendingChannel, works, server, id, own, context,
                )(cell)
                // The panels are switched before the load starts, so management shows at once with
                // the current sharing state while fresh values arrive.
                LanhuShareOption("管理链接", cell, Icons.Outlined.Settings, enabled = !actionPending.value) {
                    shareSheet.value = false
                    manageShare.value = true
                    run { loadCreatorSharing(server, id, manageShare, readCache, sharing, allowReshare, publicLikes) }
                }
            }
        }
        // The notice and error are repeated inside the sheet, where the page's own error line may
        // be hidden behind it.
        if (shareNotice.value.isNotBlank()) Text(shareNotice.value, color = Cyan, fontSize = 12.sp)
        if (error.value.isNotBlank()) Text(error.value, color = Coral, fontSize = 12.sp)
    }
}
