/*
 * Runs the actions on one cloud library media row: favoriting, recycling, saving the original into
 * the local workspace, and passing it on to the use, reuse or generate callbacks. Top-level
 * helpers decide whether a row needs a moderation prompt, rebuild a generation spec, download the
 * original and delete leftover downloads. The composable keeps its UI state keyed on row id,
 * server URL, account id and read-cache epoch, so a session change resets it. Every server action
 * goes through one busy-guarded launcher that re-checks the session owner before and during the
 * work.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.DownloadPurpose
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CloudMediaIdentity
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.components.ExportAssetsDialog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns true for video-reference rows and for generated videos whose parameters name one
 * specific provider. Any other row, or a parameters string that fails to parse, gives false.
 */
internal fun usesLibraryPrivatePreview(row: JSONObject): Boolean {
    if (row.optString("source") == "VIDEO_REFERENCE") return true
    if (row.optString("source") != "GENERATED" ||
        !row.optString("mime_type").startsWith("video/")
    ) {
        return false
    }
    return runCatching {
        JSONObject(row.label("parameters_json")).optString("provider") == "SEEDANCE"
    }.getOrDefault(false)
}

/**
 * Only generated rows yield a spec. The row's mode (only when non-blank) and its prompt overwrite
 * any copies inside the stored parameters JSON. A parse or read failure gives null, which hides
 * the generate action.
 */
internal fun libraryMediaGenerationSpec(row: JSONObject): GenerationSpec? {
    if (row.optString("source") != "GENERATED") return null
    return runCatching {
        val raw = JSONObject(row.label("parameters_json")).apply {
            val mode = row.label("mode").takeIf(String::isNotBlank)
            if (mode != null) put("mode", mode)
            put("prompt", row.label("prompt"))
        }
        GenerationSpec.read(raw)
    }.getOrNull()
}

@Throws(JSONException::class)
internal suspend fun downloadLibraryMedia(
    context: Context,
    server: ServerSession,
    row: JSONObject,
    checkOwner: () -> Unit,
): LocalAsset {
    // The owner is checked before and after each network wait, so a session switch during a
    // request aborts the work instead of saving results for the wrong account.
    checkOwner()
    val id = row.getString("id")
    val mime = row.optString("mime_type")
    val video = mime.startsWith("video/")
    val moderation = JSONObject(server.request("/api/client/media/$id/moderation"))
    if (!moderation.optBoolean("allowed")) error("素材尚未通过审核，暂不可保存")
    checkOwner()
    // The profile is forced non-null; the loggedIn check in checkOwner just above is what guards
    // this.
    val accountId = server.profile!!.getString("id")
    // The marker ties the local asset to server, account and media id. useOriginal later matches
    // on it so the same cloud item is not imported twice.
    val identity = CloudMediaIdentity.marker(server.baseUrl, accountId, id)
    val uri = server.downloadResult(context, id, video, DownloadPurpose.SAVE_ORIGINAL)
    try {
        checkOwner()
        // An id of -1 means the asset is not yet in the workspace; callers register it with
        // addMedia to get a real id.
        return LocalAsset(
            id = -1,
            uri = uri,
            title = row.label("filename").ifBlank { "云端素材" },
            video = video,
            generated = row.optString("source") == "GENERATED",
            prompt = row.label("prompt"),
            taskId = identity,
            parameters = row.label("parameters_json"),
        )
    } catch (e: Throwable) {
        // If the owner check fails after the file was fetched, the download is removed before
        // rethrowing.
        discardLibraryDownload(context, uri)
        throw e
    }
}

/**
 * Deletes only file: URIs whose canonical parent is exactly filesDir/cloud_results. Content URIs,
 * other folders and nested subfolders are left alone, and IO failures are swallowed.
 */
internal fun discardLibraryDownload(context: Context, uri: String) {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") return
    runCatching {
        // canonicalFile resolves ".." and symlinks, so a path such as cloud_results/../x lands
        // outside and fails the parent comparison.
        val file = File(parsed.path ?: "").canonicalFile
        val parent = File(context.filesDir, "cloud_results").canonicalFile
        if (file.parentFile == parent) file.delete()
    }
}

internal suspend fun recycleLibraryMedia(server: ServerSession, id: String) {
    val response = server.request("/api/client/media/$id", method = "DELETE")
    // A response without ok=true counts as failure even when the request itself succeeded.
    if (!JSONObject(response).optBoolean("ok")) {
        error("未收到回收确认，请刷新创作库后再试")
    }
}

@Composable
internal fun LibraryCloudMediaActions(
    row: JSONObject,
    onDismiss: () -> Unit,
    onChanged: () -> Unit,
    onLocalResult: (Int) -> Unit,
    onRename: (String) -> Unit = { onChanged() },
    onSaved: ((JSONObject) -> Unit)? = null,
    workspace: LocalWorkspace? = null,
    onUse: ((Int) -> Unit)? = null,
    onGenerate: ((JSONObject) -> Unit)? = null,
    onReuse: ((Int) -> Unit)? = null,
    stageExport: Boolean = false,
) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val appWorkspace = workspace ?: LocalWorkspace.get(context)
    val scope = rememberCoroutineScope()
    val baseUrl = server.baseUrl
    val ownerId = server.profile?.optString("id").orEmpty()
    val readCacheEpoch = server.readCacheEpoch
    val id = row.getString("id")
    // All of these states share the same four keys. A change of server, account or cache epoch
    // rebuilds them, dropping a confirm dialog or error left from the previous session.
    val media = remember(id, baseUrl, ownerId, readCacheEpoch) { mutableStateOf(row) }
    val confirm = remember(id, baseUrl, ownerId, readCacheEpoch) {
        mutableStateOf(false)
    }
    val pendingUse = remember(id, baseUrl, ownerId, readCacheEpoch) {
        mutableStateOf<((LocalAsset) -> Unit)?>(null)
    }
    val busy = remember(id, baseUrl, ownerId, readCacheEpoch) { mutableStateOf(false) }
    val error = remember(id, baseUrl, ownerId, readCacheEpoch) { mutableStateOf("") }
    val reviewRevision = remember(id, baseUrl, ownerId, readCacheEpoch) {
        mutableIntStateOf(0)
    }
    val exportAsset = remember(id, baseUrl, ownerId, readCacheEpoch) {
        mutableStateOf<LocalAsset?>(null)
    }
    // Reads the original row, not media.value, so favorite updates never change this flag.
    val privatePreview = usesLibraryPrivatePreview(row)
    val generationSpec = remember(row) { libraryMediaGenerationSpec(row) }
    // Compares the values captured at composition with the live session; the message is shown when
    // an action outlives an account switch.
    fun checkOwner() {
        check(
            server.loggedIn &&
                baseUrl == server.baseUrl &&
                ownerId == server.profile?.optString("id") &&
                readCacheEpoch == server.readCacheEpoch
        ) { "登录账号已改变，请重新操作" }
    }
    // A second tap while busy is ignored. Cancellation is rethrown, so leaving the screen stops
    // the work without showing an error, and busy is always cleared in finally.
    fun call(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        error.value = ""
        scope.launch {
            try {
                checkOwner()
                block()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                error.value = e.message ?: "操作失败，请重试"
            } finally {
                busy.value = false
            }
        }
    }

    // System back closes an open dialog first, then the detail itself.
    BackHandler {
        when {
            busy.value -> Unit
            confirm.value -> {
                confirm.value = false
                error.value = ""
            }
            pendingUse.value != null -> pendingUse.value = null
            else -> onDismiss()
        }
    }

    // With stageExport the saved asset goes to the export dialog; otherwise the detail closes and
    // the parent gets the local id.
    val complete: (LocalAsset) -> Unit = { asset ->
        if (stageExport) {
            exportAsset.value = asset       // 导出面板接手，详情页保持打开
        } else {
            onDismiss()
            onLocalResult(asset.id)
        }
    }
    // For an unconfirmed private-preview row in the UNSCANNED or PENDING state, onReady is parked
    // in pendingUse and the review prompt opens. Other disallowed states go on and fail at the
    // later moderation check. After confirmation it waits for moderation, then reuses or downloads
    // the asset.
    suspend fun useOriginal(onReady: (LocalAsset) -> Unit, reviewConfirmed: Boolean = false) {
        if (privatePreview && !reviewConfirmed) {
            val moderation = JSONObject(
                server.request("/api/client/media/$id/moderation")
            )
            checkOwner()
            if (!moderation.optBoolean("allowed") &&
                moderation.optString("state") in setOf("UNSCANNED", "PENDING")
            ) {
                pendingUse.value = onReady
                return
            }
        }
        if (reviewConfirmed) {
            try {
                // If the wait throws, the revision still increments and the exception reaches
                // call's handler.
                server.awaitMediaModeration(id)
            } finally {
                // Refresh the preview whether or not the review finished.
                reviewRevision.intValue++
            }
        }
        checkOwner()
        // Deleted assets are skipped, so a removed local copy is downloaded again.
        val existing = appWorkspace.assets.firstOrNull {
            !it.deleted && CloudMediaIdentity.matches(it.taskId, baseUrl, ownerId, id)
        }
        val asset = if (existing != null) {
            // An existing local copy is reused only while the server still allows the media, so a
            // later rejection blocks it.
            val moderation = JSONObject(
                server.request("/api/client/media/$id/moderation")
            )
            if (!moderation.optBoolean("allowed")) error("素材尚未通过审核，暂不可保存")
            checkOwner()
            existing
        } else {
            val downloaded = downloadLibraryMedia(
                context,
                server,
                media.value,
            ) { checkOwner() }
            checkOwner()
            val added = appWorkspace.addMedia(
                downloaded.uri,
                downloaded.video,
                downloaded.title,
                downloaded.taskId,
            )
            // A parsed spec replaces the raw parameters, so the mode and prompt overlay is stored.
            // Without a spec the raw string is kept.
            val updated = added.copy(
                generated = downloaded.generated,
                prompt = downloaded.prompt,
                parameters = generationSpec?.json()?.toString() ?: downloaded.parameters,
            )
            appWorkspace.update(added.id) { updated }
            updated
        }
        // This only ever adds the favorite flag; a row that is not favorited does not unfavorite
        // an existing local copy.
        if (AssetFavorites.isFavorite(media.value)) {
            appWorkspace.favorite(setOf(asset.id), true)
        }
        onReady(asset)
    }

    // The detail screen restarts after every moderation wait.
    key(reviewRevision.intValue) {
        // busy stays true while any dialog or the export panel is open, which keeps the screen's
        // own actions disabled underneath them.
        CloudMediaDetailScreen(
            row = media.value,
            busy = busy.value || confirm.value || pendingUse.value != null ||
                exportAsset.value != null,
            error = if (confirm.value) "" else error.value,
            onDismiss = onDismiss,
            onFavorite = {
                call {
                    // The toggle result replaces media.value, so the screen and the recycle check
                    // see the new favorite state; onSaved passes it to the parent.
                    val updated = AssetFavorites.toggle(server, appWorkspace, id, media.value)
                    checkOwner()
                    media.value = updated
                    onSaved?.invoke(updated)
                    onChanged()
                }
            },
            onRecycle = {
                error.value = ""
                confirm.value = true
            },
            onSave = {
                call {
                    useOriginal(complete)
                }
            },
            safetyReviewRequired = privatePreview,
            onUse = onUse?.let { callback ->
                { call { useOriginal({ asset -> callback(asset.id) }) } }
            },
            onGenerate = if (onGenerate == null || generationSpec == null) {
                null
            } else {
                { onGenerate(generationSpec.json()) }
            },
            onReuse = onReuse?.let { callback ->
                { call { useOriginal({ asset -> callback(asset.id) }) } }
            },
        )
    }

    // Recycling is blocked while the row is favorited locally. That reason replaces any error
    // until the favorite is removed.
    if (confirm.value) {
        val locallyFavorite = AssetFavorites.isFavorite(media.value)
        LanhuConfirmDialog(
            title = "要将此作品移到回收站吗？",
            onDismiss = {
                if (!busy.value) {
                    confirm.value = false
                    error.value = ""
                }
            },
            onConfirm = {
                call {
                    recycleLibraryMedia(server, id)
                    checkOwner()
                    // onRename receives the recycled id; by default it only calls onChanged.
                    onRename(id)
                    onDismiss()
                }
            },
            body = "可以在回收站恢复，已保存的本机副本会保留。",
            error = if (locallyFavorite) "该素材已收藏，请先取消收藏。" else error.value,
            confirmLabel = if (busy.value) "回收中…" else "确认回收",
            confirmEnabled = !busy.value && !locallyFavorite,
            showIcon = true,
        )
    }
    // pendingUse holds the continuation parked by useOriginal. Confirming clears it first, then
    // reruns useOriginal with reviewConfirmed set, so the moderation wait runs.
    pendingUse.value?.let { callback ->
        LanhuConfirmDialog(
            title = "使用素材",
            body = "使用原文件前需要通过内容审核。继续将素材交由阿里云审核。",
            confirmLabel = "送审并继续",
            onDismiss = { pendingUse.value = null },
            onConfirm = {
                pendingUse.value = null
                call {
                    useOriginal(callback, true)
                }
            },
        )
    }
    // Closing the export dialog only clears the staged asset and leaves the detail open.
    exportAsset.value?.let { asset ->
        ExportAssetsDialog(listOf(asset), onDismiss = { exportAsset.value = null })
    }
}
