/*
 * Exports library selections. If every target is local, it only publishes their ids; otherwise it
 * checks moderation on private cloud media, may defer to a user confirmation, downloads the cloud
 * items, and publishes the assets. The owner is rechecked between network steps, and on failure
 * any downloaded temporary files are cleared before the error is rethrown.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

// Exports the selected items. Local items are exported by id. Cloud items are downloaded
// first. Private cloud media that is still unscanned or pending moderation needs the user's
// confirmation, and then its moderation is awaited before the download.
internal fun downloadLibraryItems(
    targets: List<CreationLibraryItem>,
    exportIds: androidx.compose.runtime.MutableState<List<Int>>,
    server: ServerSession,
    ownerKey: String,
    reviewDownloadsAction: androidx.compose.runtime.MutableState<(() -> Unit)?>,
    context: Context,
    temporaryFiles: MutableSet<String>,
    cloudExports: androidx.compose.runtime.MutableState<List<LocalAsset>>,
    scope: kotlinx.coroutines.CoroutineScope,
    actionBusy: androidx.compose.runtime.MutableState<Boolean>,
    snackbar: androidx.compose.material3.SnackbarHostState,
    reviewConfirmed: Boolean = false
) {
    if (targets.any { it.local == null }) {
        runAction(scope, actionBusy, snackbar, ownerKey, server, "素材下载失败，请重试") {
            runCatching {
                // Only cloud-only items that pass usesLibraryPrivatePreview are checked for
                // moderation; other cloud items go straight to download.
                val cloudItems = targets.filter { it.local == null }.mapNotNull { it.cloud }.filter(::usesLibraryPrivatePreview)
                val reviewIds = mutableListOf<String>()
                cloudItems.forEach { cloud ->
                    val id = cloud.getString("id")
                    val state = JSONObject(server.request("/api/client/media/$id/moderation"))
                    checkOwner(ownerKey, server)
                    // Media is held back only when it is not allowed and its state is UNSCANNED or
                    // PENDING; for example, allowed=false with state "PENDING" adds the id, while
                    // allowed=true skips it whatever the state.
                    val allowed = state.optBoolean("allowed") || state.optString("state") !in setOf("UNSCANNED", "PENDING")
                    if (!allowed) reviewIds += id
                }
                if (reviewIds.isNotEmpty() && !reviewConfirmed) {
                    // The stored closure reruns the whole function with reviewConfirmed set, so
                    // moderation is queried again before waiting and downloading.
                    setReviewDownloadsAction(reviewDownloadsAction) { downloadLibraryItems(targets, exportIds, server, ownerKey, reviewDownloadsAction, context, temporaryFiles, cloudExports, scope, actionBusy, snackbar, true) }
                    return@runCatching
                }
                reviewIds.forEach { id ->
                    checkOwner(ownerKey, server)
                    server.awaitMediaModeration(id)
                }
                val assets = targets.map { item ->
                    checkOwner(ownerKey, server)
                    // The result keeps the order of targets, and each downloaded uri is recorded
                    // at once so cleanup after a later failure can find it.
                    item.local ?: downloadLibraryMedia(context, server, item.cloud ?: error("Required value was null."), { checkOwner(ownerKey, server) }).also { temporaryFiles += it.uri }
                }
                setCloudExports(cloudExports, assets)
                checkOwner(ownerKey, server)
            }.onFailure { error -> clearDownloads(temporaryFiles, context); throw error }.getOrThrow()
        }
    } else {
        // An all-local selection makes no server calls.
        setExportIds(exportIds, targets.mapNotNull { it.local?.id })
    }
}

internal fun runReviewAction(action: () -> Unit, state: androidx.compose.runtime.MutableState<(() -> Unit)?>) {
    // The stored action is cleared before it runs, so it is used only once, even if the action
    // stores a new one.
    setReviewDownloadsAction(state, null); action()
}
