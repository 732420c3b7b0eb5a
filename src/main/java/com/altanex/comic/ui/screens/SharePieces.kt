/*
 * The pieces the share sheets are built from: one share option cell (LanhuShareOption), the row
 * that lays the cells out (ShareActionRow), the local asset's share options (ShareOptions with its
 * two rows), the server work's share link (shareLink, loadSharing, shareMessage), the creator
 * homepage's channels (shareChannel, closeShare) and the small state accessors the share
 * callbacks use.
 */
package com.altanex.comic.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.NativeProviders
import com.altanex.comic.integrations.activity
import com.altanex.comic.media.ExportAccountIdentity
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.DesignSample
import com.altanex.comic.ui.components.ShareFeedback
import com.altanex.comic.ui.components.prepareAssetShare
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * One share target: a round icon over its label. The icon is [icon], or the design art named by
 * [tag], [channel] or [iconKey]. [onClick] and [action] are the same tap handler under the names
 * the sheets use.
 */
@Composable
internal fun LanhuShareOption(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tag: String? = null,
    channel: String? = null,
    iconKey: String? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    action: (() -> Unit)? = null,
) {
    val art = tag ?: channel ?: iconKey
    Column(
        modifier
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, role = Role.Button) { (onClick ?: action)?.invoke() }
            .testTag("share-option-${art ?: label}"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            Modifier.size(46.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = paperWhite)
            } else if (art != null) {
                DesignSample(art, Modifier.size(46.dp))
            }
        }
        Text(label, color = mutedWhite, fontSize = 12.sp, lineHeight = 17.sp)
    }
}

/** Lays share options out four to a line; [content] gets the modifier each cell takes. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ShareActionRow(modifier: Modifier = Modifier, content: @Composable (Modifier) -> Unit) {
    FlowRow(modifier, horizontalArrangement = Arrangement.SpaceEvenly) {
        content(Modifier.width(84.dp))
    }
}

/**
 * The share sheet's state for one local asset: the callbacks, the shared busy flags and [share],
 * which hands the asset to WeChat ([timeline] set), to one app ([targetPackage]) or to the
 * system chooser.
 */
internal class ShareOptions(
    val isPreview: Boolean,
    val onPublish: ((Int) -> Unit)?,
    val asset: LocalAsset,
    val onToast: (String) -> Unit,
    val scope: CoroutineScope,
    val context: Context,
    val server: ServerSession,
    val onBack: () -> Unit,
    val pendingReview: MutableState<AssetShareRequest?>,
    private val preparingState: MutableState<Boolean>,
    private val exportingState: MutableState<Boolean>?,
    private val deletingState: MutableState<Boolean>?,
) {
    val preparing: Boolean get() = preparingState.value
    var exporting: Boolean
        get() = exportingState?.value == true
        set(value) { exportingState?.value = value }
    var deleting: Boolean
        get() = deletingState?.value == true
        set(value) { deletingState?.value = value }

    fun share(timeline: Boolean?, targetPackage: String? = null) {
        if (preparingState.value) return
        preparingState.value = true
        scope.launch {
            try {
                val owner = ExportAccountIdentity.capture(context)
                val prepared = prepareAssetShare(context, asset)
                if (timeline != null) {
                    val activity = checkNotNull(context.activity()) { "无法获取分享界面" }
                    val bitmap = shareBitmap(context, Uri.parse(asset.uri), asset, prepared)
                    owner.verify(context)
                    NativeProviders.shareImage(activity, server.wechatAppId(), bitmap, timeline)
                } else {
                    owner.verify(context)
                    val intent = if (targetPackage != null) prepared.setPackage(targetPackage) else Intent.createChooser(prepared, "分享作品")
                    context.startActivity(intent)
                }
                onBack()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                onToast(failure.message ?: "暂时无法分享，请稍后重试")
            } finally {
                preparingState.value = false
            }
        }
    }
}

/** The first row of a local asset's share sheet: community or WeChat, link and download. */
@Composable
internal fun shareFirstRowActions(
    preview: Boolean, onPublish: ((Int) -> Unit)?, asset: LocalAsset, onToast: (String) -> Unit, scope: CoroutineScope,
    context: Context, server: ServerSession, onBack: () -> Unit, pendingReview: MutableState<AssetShareRequest?>,
    preparing: MutableState<Boolean>, exporting: MutableState<Boolean>, cell: Modifier = Modifier.width(84.dp),
) {
    ShareOptions(preview, onPublish, asset, onToast, scope, context, server, onBack, pendingReview, preparing, exporting, null).Content(cell)
}

/** The second row of a local asset's share sheet: other apps, delete and more. */
@Composable
internal fun shareSecondRowActions(
    preview: Boolean, asset: LocalAsset, onToast: (String) -> Unit, scope: CoroutineScope, context: Context,
    server: ServerSession, onBack: () -> Unit, pendingReview: MutableState<AssetShareRequest?>,
    preparing: MutableState<Boolean>, deleting: MutableState<Boolean>, cell: Modifier = Modifier.width(84.dp),
) {
    ShareOptions(preview, null, asset, onToast, scope, context, server, onBack, pendingReview, preparing, null, deleting).Menu(cell)
}

/** Deletes a temporary file a social download left in app storage; other URIs are left alone. */
internal fun releaseSocialExport(context: Context, uri: String) {
    val path = Uri.parse(uri).takeIf { it.scheme == "file" }?.path ?: return
    val file = File(path)
    if (file.canonicalPath.startsWith(context.cacheDir.canonicalPath) || file.canonicalPath.startsWith(context.filesDir.canonicalPath)) {
        file.delete()
    }
}

/** The public link of a shared work or homepage with [reference], on the backend's origin. */
internal fun openWorkUrl(server: ServerSession, reference: String): String =
    server.baseUrl.trimEnd('/') + "/open-work/" + reference

/**
 * The work's share link: the one already held in [share], or a new one the server makes for
 * post [id], kept in [share] and [token] while [readCache] still belongs to the same account.
 */
internal suspend fun shareLink(
    server: ServerSession,
    id: String,
    share: MutableState<String>,
    token: MutableState<String>,
    shareNotice: MutableState<String>,
    readCache: ServerReadCache,
): String {
    share.value.takeIf { it.isNotBlank() }?.let { return it }
    val created = JSONObject(server.request("/api/client/shares", "POST", JSONObject().put("postId", id)))
    check(ownerCurrent(readCache)) { "账号已改变，请重新操作" }
    val reference = created.getString("reference")
    token.value = created.optString("token", reference)
    share.value = openWorkUrl(server, reference)
    shareNotice.value = ""
    return share.value
}

/** Reads the account's live link for post [id] into [share] and [token]; none clears them. */
internal suspend fun loadSharing(
    server: ServerSession,
    id: String,
    share: MutableState<String>,
    token: MutableState<String>,
    shareNotice: MutableState<String>,
    readCache: ServerReadCache,
) {
    val rows = objects(JSONArray(server.request("/api/client/shares")))
    if (!ownerCurrent(readCache)) return
    val current = rows.lastOrNull { it.optString("kind") == "WORK" && it.optString("target") == id }
    token.value = current?.optString("token").orEmpty()
    share.value = current?.let { openWorkUrl(server, it.optString("reference", it.optString("token"))) }.orEmpty()
}

/** The text sent with a work's link: its title, or a default name, then the link. */
internal fun shareMessage(post: MutableState<JSONObject?>, link: String): String {
    val title = post.value?.optString("title").orEmpty().ifBlank { "AI作品" }
    return "我在 AltaNex 发现了作品「$title」，快来看看：$link"
}

/**
 * Shares the creator homepage [id] through [channel] ("wechat", "timeline", "copy" or "more").
 * Without a public link the owner is sent to link management first, with the channel kept in
 * [pendingChannel]; a stale account drops the result.
 */
internal fun shareChannel(
    busy: State<Boolean>, shareNotice: MutableState<String>, server: ServerSession, id: String, context: Context,
    sharing: MutableState<JSONObject?>, shareSheet: MutableState<Boolean>, own: Boolean, pendingChannel: MutableState<String>,
    readCache: ServerReadCache, scope: CoroutineScope, actionPending: MutableState<Boolean>, error: MutableState<String>,
    readKey: String, worksPager: ServerPagedRows, user: MutableState<JSONObject?>, likes: MutableState<List<JSONObject>>,
    manageShare: MutableState<Boolean>, channel: String,
) {
    if (busy.value || actionPending.value) return
    if (!own) {
        shareNotice.value = "只能分享自己的主页"
        return
    }
    actionPending.value = true
    scope.launch {
        try {
            val current = server.creatorSharing(id)
            check(ownerCurrent(readCache)) { "账号已改变，请重新操作" }
            sharing.value = current
            val reference = current.optString("token").takeIf { it.isNotBlank() && it != "null" }
            if (reference == null) {
                pendingChannel.value = channel
                shareSheet.value = false
                manageShare.value = true
                shareNotice.value = "请先生成公开主页链接"
                return@launch
            }
            val url = openWorkUrl(server, reference)
            val title = "${user.value?.optString("nickname").orEmpty().ifBlank { "创作者" }}的主页"
            when (channel) {
                "wechat", "timeline" -> {
                    val activity = checkNotNull(context.activity()) { "无法获取分享界面" }
                    NativeProviders.shareWebpage(activity, server.wechatAppId(), url, title, channel == "timeline")
                }
                "copy" -> {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("主页链接", "$title：$url"))
                    ShareFeedback.copied(context)
                }
                else -> context.startActivity(
                    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "$title：$url"), "分享主页"),
                )
            }
            closeShare(shareSheet, manageShare, pendingChannel)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (ownerCurrent(readCache)) error.value = failure.message ?: "分享失败，请稍后重试"
        } finally {
            actionPending.value = false
        }
    }
}

/** Closes the homepage share sheet and its link management, dropping any waiting channel. */
internal fun closeShare(shareSheet: MutableState<Boolean>, manageShare: MutableState<Boolean>, pendingChannel: MutableState<String>) {
    shareSheet.value = false
    manageShare.value = false
    pendingChannel.value = ""
}

/**
 * Runs one share-sheet action at a time: [busyState] is held while [block] runs, and a failure is
 * shown in [errorState] only while the screen is active and the account unchanged.
 */
internal fun action(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    refreshingState: MutableState<Boolean>,
    isActiveState: State<Boolean>,
    readCache: ServerReadCache,
    errorState: MutableState<String>,
    block: suspend () -> Unit,
) {
    if (busyState.value || refreshingState.value) return
    busyState.value = true
    errorState.value = ""
    scope.launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            if (isActiveState.value && ownerCurrent(readCache)) errorState.value = failure.message ?: "操作失败，请重试"
        } finally {
            busyState.value = false
        }
    }
}

internal fun postValue(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun tokenValue(state: MutableState<String>): String = state.value

internal fun setDeleting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setShareNotice(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setShowShare(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** The text as one URL path segment. */
internal fun String.encoded(): String = encoded(this)
