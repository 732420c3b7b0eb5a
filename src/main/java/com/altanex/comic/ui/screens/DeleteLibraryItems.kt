/*
 * Deletes a mixed selection of creation-library items: server tasks, cloud media and purely local
 * assets. Cloud and task targets are handled one by one, and each per-item error is collected
 * instead of stopping the batch. After that, the loaded pager rows are refreshed, local assets are
 * removed from the workspace, and the selection and message state are updated. The snackbar result
 * is then launched.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal suspend fun deleteLibraryItems(
    targets: List<CreationLibraryItem>,
    mediaPager: ServerPagedRows,
    taskPager: ServerPagedRows,
    workspace: LocalWorkspace,
    scope: CoroutineScope,
    server: ServerSession,
    localByMedia: Map<String, List<LocalAsset>>,
    ownerKey: String,
    selected: MutableState<List<String>>,
    deleteMessage: MutableState<String>,
    snackbar: SnackbarHostState
) {
    // An item with a task but no cloud row, which also has a local asset, lands in both lists.
    val cloudTargets = targets.filter { it.cloud != null || it.task != null }
    val localTargets = targets.filter { it.cloud == null }.mapNotNull { it.local }
    // The insertion-ordered map keeps failures in processing order, and a repeated key keeps only
    // the latest message.
    val failures = linkedMapOf<String, String>()
    var deleted = 0
    var cancelledTasks = 0
    // Only the pagers whose rows were touched are reloaded, and only while the same owner is still
    // current.
    fun refreshPagers() {
        if (ownerCurrent(ownerKey, server)) {
            if (cloudTargets.any { it.cloud != null }) mediaPager.refreshLoaded()
            if (cloudTargets.any { it.task != null }) taskPager.refreshLoaded()
        }
    }
    try {
        for (target in cloudTargets) {
            // The owner is re-checked before each item and again before any local state is changed
            // after a request.
            checkOwner(ownerKey, server)
            val task = target.task
            val row = task ?: target.cloud ?: error("Required value was null.")
            val id = row.getString("id")
            if (task != null) {
                // The id goes into the URL path, so it must be 1–36 letters, digits or hyphens;
                // "a/b" is recorded as a failure without any request.
                if (!id.matches(Regex("[A-Za-z0-9-]{1,36}"))) {
                    failures[target.key] = "任务编号无效"
                    continue
                }
                try {
                    val body = JSONObject(server.request("/api/client/tasks/$id", "DELETE"))
                    if (!body.optBoolean("ok")) {
                        failures[target.key] = "未收到任务移除确认，请刷新创作库后再试"
                        continue
                    }
                } catch (error: CancellationException) { throw error } catch (error: Exception) {
                    failures[target.key] = error.message ?: "删除未成功，请重试"
                    continue
                }
                checkOwner(ownerKey, server)
                // The confirmed task row is dropped locally so it disappears before the refresh.
                taskPager.cancel()
                taskPager.removeRows { item -> item.optString("id") == id }
                cancelledTasks += 1
                continue
            }
            try {
                val cloudRow = target.cloud ?: error("Required value was null.")
                // Favorited assets are never recycled.
                if (AssetFavorites.isFavorite(cloudRow)) {
                    failures[target.key] = "素材已收藏，请先取消收藏后再回收"
                    continue
                }
            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                failures[target.key] = error.message ?: "删除未成功，请重试"
                continue
            }
            try { recycleLibraryMedia(server, id) } catch (error: CancellationException) { throw error } catch (error: Exception) {
                failures[target.key] = error.message ?: "删除未成功，请重试"
                continue
            }
            checkOwner(ownerKey, server)
            mediaPager.removeRows { item -> item.optString("id") == id }
            workspace.delete(localByMedia[id].orEmpty().map { item -> item.id }.toSet())
            deleted += 1
        }
    } finally {
        // Running the refresh in finally reconciles rows already removed even if the loop throws.
        refreshPagers()
    }
    checkOwner(ownerKey, server)
    if (localTargets.isNotEmpty())
        workspace.delete(localTargets.map { it.id }.toSet())
    // Only failed keys stay selected, so a retry targets just those.
    selected.value = failures.keys.toList()
    if (failures.isNotEmpty()) {
        val detail = failures.values.distinct().joinToString("。")
        // With 3 recycled, 1 task, 2 local and 2 failures, this reads "6 项已处理，2 项未删除。" followed by
        // the distinct reasons.
        deleteMessage.value = "${deleted + cancelledTasks + localTargets.size} 项已处理，${failures.size} 项未删除。$detail"
    }
    scope.launch {
        showDeleteResult(localTargets, snackbar, failures, deleted, cancelledTasks, ownerKey, server, workspace)
    }
}
