/*
 * Small pieces the creation-library callbacks share: the owner key a library action is started
 * for and its checks, the one-action-at-a-time runner with snackbar errors, the selection and
 * export state accessors, the tile click handlers, a task's generation status and the cleanup of
 * downloaded temporary files.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The server, account and read-cache epoch a library action belongs to, as one key. */
internal fun libraryOwnerKey(server: ServerSession): String =
    "${server.baseUrl}|${server.profile?.optString("id").orEmpty()}|${server.readCacheEpoch}"

/**
 * True while [server] is at the server, account and epoch [ownerKey] was taken for; signed out
 * (the local library of the offline demo) that is no account.
 */
internal fun ownerCurrent(ownerKey: String, server: ServerSession): Boolean =
    ownerKey == libraryOwnerKey(server)

/** Throws when the account changed since [ownerKey] was taken. */
internal fun checkOwner(ownerKey: String, server: ServerSession) {
    check(ownerCurrent(ownerKey, server)) { "登录账号已改变，请重新操作" }
}

/**
 * Runs [block] unless another action holds [busy]; a failure shows [failure] (or its own message)
 * in [snackbar] while the same account is signed in. [busy] is released however it ends: the
 * library content is rebuilt for another account anyway.
 */
internal fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    ownerKey: String,
    server: ServerSession,
    failure: String,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    scope.launch {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (ownerCurrent(ownerKey, server)) snackbar.showSnackbar(error.message ?: failure)
        } finally {
            busy.value = false
        }
    }
}

internal fun isManaging(managing: MutableState<Boolean>): Boolean = managing.value

internal fun selectedKeys(selected: MutableState<List<String>>): List<String> = selected.value

internal fun setSelectedKeys(selected: MutableState<List<String>>, keys: List<String>) {
    selected.value = keys
}

/** Opens cloud [row] in the detail view by storing it as JSON text. */
internal fun openCloud(selectedCloudJson: MutableState<String>, row: JSONObject) {
    selectedCloudJson.value = row.toString()
}

internal fun setCloudExports(state: MutableState<List<LocalAsset>>, assets: List<LocalAsset>) {
    state.value = assets
}

internal fun setExportIds(state: MutableState<List<Int>>, ids: List<Int>) {
    state.value = ids
}

internal fun setReviewDownloadsAction(state: MutableState<(() -> Unit)?>, action: (() -> Unit)?) {
    state.value = action
}

/** Deletes the downloaded temporary files in [temporaryFiles] and forgets them. */
internal fun clearDownloads(temporaryFiles: MutableSet<String>, context: Context) {
    temporaryFiles.toList().forEach { uri ->
        Uri.parse(uri).takeIf { it.scheme == "file" }?.path?.let { path ->
            val file = File(path)
            if (file.canonicalPath.startsWith(context.cacheDir.canonicalPath)) file.delete()
        }
    }
    temporaryFiles.clear()
}

/** Marks a grid cell as selected or not for accessibility and tests. */
internal fun SemanticsPropertyReceiver.selectionSemantics(selected: Boolean) {
    this.selected = selected
}

/**
 * Tap on a library tile: in management mode it toggles the tile's key, otherwise it opens the
 * task, the cloud row or the local work, in that order.
 */
internal fun libraryItemClickAction(
    isSelected: Boolean,
    item: CreationLibraryItem,
    task: JSONObject?,
    onOpenTask: (JSONObject) -> Unit,
    cloud: JSONObject?,
    asset: LocalAsset?,
    onOpenWork: (LocalAsset) -> Unit,
    managing: MutableState<Boolean>,
    selected: MutableState<List<String>>,
    selectedCloudJson: MutableState<JSONObject?>,
): () -> Unit = {
    when {
        managing.value -> selected.value = if (isSelected) selected.value - item.key else selected.value + item.key
        task != null -> onOpenTask(task)
        cloud != null -> selectedCloudJson.value = cloud
        asset != null -> onOpenWork(asset)
    }
}

/** Long press on a library tile: opens the cloud row, or manages the local work. */
internal fun cloudManageAction(
    cloud: JSONObject?,
    asset: LocalAsset?,
    selectedCloudJson: MutableState<JSONObject?>,
    onManageWork: (Int) -> Unit,
): () -> Unit = {
    if (cloud != null) selectedCloudJson.value = cloud else if (asset != null) onManageWork(asset.id)
}

/**
 * The task's status: awaiting manual review while any output's moderation says so, syncing once
 * a running task has produced its outputs, and generating otherwise.
 */
internal fun generationStatus(task: JSONObject): GenerationStatus {
    val outputs = objects(task.optJSONArray("outputs"))
    return when {
        outputs.any { it.optJSONObject("moderation")?.optString("state") == "MANUAL_REVIEW" } -> GenerationStatus.MANUAL_REVIEW
        task.optString("state") == "RUNNING" && outputs.isNotEmpty() -> GenerationStatus.SYNCING
        else -> GenerationStatus.GENERATING
    }
}

/**
 * Shows the outcome of a library delete: how many items went, or the first failure, while the
 * same account is signed in.
 */
internal suspend fun showDeleteResult(
    localTargets: List<LocalAsset>,
    snackbar: SnackbarHostState,
    failures: Map<String, String>,
    deleted: Int,
    cancelledTasks: Int,
    ownerKey: String,
    server: ServerSession,
    workspace: LocalWorkspace,
) {
    if (!ownerCurrent(ownerKey, server)) return
    val done = deleted + cancelledTasks + localTargets.size
    snackbar.showSnackbar(
        if (failures.isEmpty()) "已删除 $done 项" else "$done 项已处理，${failures.size} 项未删除",
    )
}

/** Same as [usesLibraryPrivatePreview], as an extension. */
@JvmName("usesLibraryPrivatePreviewOf")
internal fun JSONObject.usesLibraryPrivatePreview(): Boolean = com.altanex.comic.ui.screens.usesLibraryPrivatePreview(this)

/** Throws when the session left the server, account or read-cache epoch captured earlier. */
internal fun checkOwner(origin: String, server: ServerSession, account: String, epoch: Long) {
    check(ownerCurrent(origin, server, account, epoch)) { "登录账号已改变，请重新操作" }
}

/** Same check as above, with the session first. */
internal fun checkOwner(server: ServerSession, origin: String, account: String, epoch: Long) = checkOwner(origin, server, account, epoch)
