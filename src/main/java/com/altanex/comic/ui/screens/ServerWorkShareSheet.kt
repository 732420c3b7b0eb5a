/*
 * The share sheet of a server work page: WeChat friend and Moments, copy link and download (the
 * options of ServerWorkShareOptions), the system share, revoking the work's live share link, and
 * for the author's own work deleting it. It draws over the work page; a downloaded original goes
 * to the export dialog.
 */
package com.altanex.comic.ui.screens

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.ExportAssetsDialog
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.PaperWhite
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * The share sheet for [post]. [onDismiss] closes it; [onDeleted] runs after the author deleted
 * the work.
 */
@Composable
internal fun ServerWorkShareSheet(post: JSONObject, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // getString throws if the post has no "id". Every state remembered below is keyed by this id,
    // so a different post starts again from fresh values.
    val id = post.getString("id")
    val readCache = rememberServerReadCache(server)
    val postState = remember(id) { mutableStateOf<JSONObject?>(post) }
    val error = remember(id) { mutableStateOf("") }
    // Starts true so the sheet opens at once. A finished option sets it false, which hides the
    // sheet and lets the effect at 449 close it.
    val showShare = remember(id) { mutableStateOf(true) }
    // The live link's token as loadSharing and shareLink fill it. Revoke is enabled only while it
    // is non-blank, and a successful revoke blanks it and share together.
    val token = remember(id) { mutableStateOf("") }
    val share = remember(id) { mutableStateOf("") }
    val shareNotice = remember(id) { mutableStateOf("") }
    // While this holds a downloaded asset, the export dialog is shown and closing the sheet waits
    // for it.
    val exportAsset = remember(id) { mutableStateOf<Pair<LocalAsset, String>?>(null) }
    val actionRunning = remember(id) { mutableStateOf(false) }
    val refreshing = remember(id) { mutableStateOf(false) }
    val isActive = remember(id) { mutableStateOf(true) }
    val confirmDelete = remember(id) { mutableStateOf(false) }
    // optBoolean reads a missing "mine" as false, so such a post gets the non-author layout:
    // system share disabled, no revoke or delete, and the download hint.
    val own = post.optBoolean("mine")
    // The author's live link is read first, so copy and revoke act on it instead of making another.
    LaunchedEffect(id) {
        // Only the author's own work, while logged in, has a share list to read.
        if (!own || !server.loggedIn) return@LaunchedEffect
        refreshing.value = true
        try {
            loadSharing(server, id, share, token, shareNotice, readCache)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Without the list a share simply makes a new link.
        } finally {
            refreshing.value = false
        }
    }
    // An option that finished closes the sheet, unless its download waits in the export dialog.
    LaunchedEffect(showShare.value, exportAsset.value) {
        // Keyed on both values, so it reruns when either changes. For example, a download that
        // sets exportAsset and hides the sheet keeps the screen open until the dialog clears
        // exportAsset, and that rerun then calls onDismiss.
        if (!showShare.value && exportAsset.value == null) onDismiss()
    }
    // The initial share-list load counts as busy too, so options stay disabled until it ends and
    // cannot race it for the token.
    val busy = actionRunning.value || refreshing.value
    // The sheet and its back handler are shown only while the delete dialog is closed, so back is
    // handled by the dialog's layer then.
    if (showShare.value && !confirmDelete.value) {
        BackHandler(onBack = onDismiss)
        ShareSheetFrame("server-work-share-sheet", onDismiss, PaddingValues(vertical = 16.dp)) {
            Text("分享到", Modifier.padding(horizontal = 16.dp), color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The shared options are built from the same states and drawn into the same row as the
            // system share option.
            ShareActionRow(Modifier.fillMaxWidth()) { cell ->
                ServerWorkShareOptions(
                    busy, own, context, scope, error, showShare, postState, id, server, token, share, shareNotice,
                    exportAsset, readCache, isActive, actionRunning, refreshing,
                )(cell)
                LanhuShareOption("系统分享", cell, Icons.Outlined.Share, enabled = own && !busy) {
                    action(scope, actionRunning, refreshing, isActive, readCache, error) {
                        // shareLink resolves the link through share and token before the chooser
                        // opens.
                        val link = shareLink(server, id, share, token, shareNotice, readCache)
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareMessage(postState, link))
                        context.startActivity(Intent.createChooser(send, "分享作品").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        // Hiding the sheet here makes the effect at 449 call onDismiss, since no
                        // export is pending.
                        showShare.value = false
                    }
                }
            }
            if (own) {
                ShareActionRow(Modifier.fillMaxWidth()) { cell ->
                    LanhuShareOption("撤销链接", cell, Icons.Outlined.LinkOff, enabled = !busy && token.value.isNotBlank()) {
                        action(scope, actionRunning, refreshing, isActive, readCache, error) {
                            // The token is encoded into the path segment.
                            server.request("/api/client/shares/${tokenValue(token).encoded()}", "DELETE")
                            // Checked after the request returns, so if the account changed
                            // meanwhile this throws and the local token and share stay as they
                            // were.
                            check(ownerCurrent(readCache)) { "账号已改变，请重新操作" }
                            token.value = ""
                            share.value = ""
                            setShareNotice(shareNotice, "分享链接已撤销，已发出的链接将无法打开")
                        }
                    }
                    // Only opens the dialog; the sheet hides through the condition at 452.
                    LanhuShareOption("删除作品", cell, Icons.Outlined.Delete, enabled = !busy) { confirmDelete.value = true }
                }
            } else {
                Text("仅作者可以分享此作品，可下载保存", Modifier.padding(horizontal = 16.dp), color = PaperWhite, fontSize = 12.sp)
            }
            if (shareNotice.value.isNotBlank()) Text(shareNotice.value, Modifier.padding(horizontal = 16.dp), color = Cyan, fontSize = 12.sp)
            if (error.value.isNotBlank()) Text(error.value, Modifier.padding(horizontal = 16.dp), color = Coral, fontSize = 12.sp)
        }
    }
    // Confirm is disabled and dismissal is ignored while an action runs, so the dialog cannot be
    // closed in the middle of a delete.
    if (confirmDelete.value) {
        LanhuConfirmDialog(
            title = "删除这个作品？",
            body = "删除后作品将从社区和你的主页移除，无法恢复。",
            confirmLabel = "删除",
            error = error.value,
            confirmEnabled = !actionRunning.value,
            onDismiss = { if (!actionRunning.value) confirmDelete.value = false },
            onConfirm = {
                action(scope, actionRunning, refreshing, isActive, readCache, error) {
                    // The delete action is built and invoked at once, inside action so its busy
                    // state and errors are shared with the other options.
                    PostDeleteAction(server, id, onDeleted)()
                }
            },
        )
    }
    // Only the asset is used. Dismissing releases its export and then clears the state, which lets
    // the effect at 449 close the sheet if the sheet was hidden.
    exportAsset.value?.let { (asset, _) ->
        ExportAssetsDialog(
            listOf(asset),
            onDismiss = {
                releaseSocialExport(context, asset.uri)
                exportAsset.value = null
            },
        )
    }
}

/**
 * The frame of the server share sheets: a dimmed full screen whose tap dismisses, tagged [tag], and
 * at its bottom a panel with rounded top corners, [padding] inside, that keeps taps to itself.
 */
@Composable
internal fun ShareSheetFrame(tag: String, onDismiss: () -> Unit, padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // The full-screen scrim dismisses on any tap outside the panel, with no ripple since
    // indication is null.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss)
            .testTag(tag),
    ) {
        // The empty clickable consumes taps on the panel so they never reach the scrim's dismiss.
        // The navigation bar inset is applied before the given padding, so the content clears the
        // bar and is then padded.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(InkSurface, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                .navigationBarsPadding()
                .padding(padding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}
