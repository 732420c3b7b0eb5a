/*
 * Loads preview images for the allowed outputs of a non-video generation task into a
 * Compose-remembered CloudImageResultPreviews holder. The holder is keyed to the task, server
 * origin, account id and cache epoch, and it is cleared when it leaves composition. A launched
 * effect handles each eligible media id in turn. It checks moderation, loads a bitmap through
 * ServerPreviewCache, writes it to a temporary PNG, checks moderation again and then stores it.
 * Between the suspending steps, isCurrent and checkOwner confirm that the same logged-in account,
 * origin and epoch are still active, so no result from an earlier session is stored.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.data.ServerPreviewCache
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CloudMediaIdentity
import com.altanex.comic.model.GenerationBatchSummary
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun rememberCloudImageResultPreviews(
    context: Context,
    server: ServerSession,
    task: JSONObject?,
    taskId: String,
    revision: Int
): CloudImageResultPreviews {
    val origin = server.baseUrl
    val owner = server.profile?.optString("id").orEmpty()
    val epoch = server.readCacheEpoch
    // A change of task, origin, account or epoch creates a new holder, so previews never cross
    // accounts or servers.
    val previews = remember(taskId, origin, owner, epoch) { CloudImageResultPreviews() }
    DisposableEffect(previews) {
        onDispose { previews.clear() }
    }
    val outputs = task?.optJSONArray("outputs") ?: JSONArray()
    val state = task?.optString("state").orEmpty()
    val mode = task?.optString("mode").orEmpty()
    // A RUNNING task qualifies only when GenerationBatchSummary.read returns a batch summary. Any
    // mode ending in VIDEO yields an empty list.
    val eligibleMedia = if (!mode.endsWith("VIDEO") && (
            state == "SUCCEEDED" || state == "RUNNING" && GenerationBatchSummary.read(task) != null
        )
    ) {
        buildList {
            val ready = buildList {
                for (index in 0 until outputs.length()) {
                    val output = outputs.optJSONObject(index) ?: continue
                    val moderation = output.optJSONObject("moderation")
                    if (moderation?.optBoolean("allowed") == true) {
                        // Only ids of 1 to 36 letters, digits or hyphens are kept. For example,
                        // "a1-b2" passes, while "a_1" and the empty string are skipped.
                        output.optString("media_id").takeIf { it.matches(Regex("[A-Za-z0-9-]{1,36}")) }?.let { add(it) }
                    }
                }
            }
            // At most the first nine valid ids in output order are used, so twelve allowed outputs
            // give nine previews.
            addAll(ready.take(9))
        }
    } else emptyList()
    // The ids are joined into one string key, so any change to the eligible list restarts the
    // effect and cancels the run in progress.
    LaunchedEffect(previews, eligibleMedia.joinToString("|"), revision, previews.retryRevision) {
        // Assets whose ids are no longer eligible are dropped before any network work starts.
        previews.assets.keys.filterNot { it in eligibleMedia }.forEach(previews::remove)
        if (!isCurrent(previews, server, origin, owner, epoch)) return@LaunchedEffect
        for (mediaId in eligibleMedia) {
            var temporary: File? = null
            try {
                checkOwner(previews, server, origin, owner, epoch)
                val statusRaw = server.request("/api/client/media/$mediaId/moderation")
                if (!JSONObject(statusRaw).optBoolean("allowed")) {
                    previews.remove(mediaId)
                    previews.revokedMedia[mediaId] = true
                    previews.errors[mediaId] = "结果暂不可预览，请刷新审核状态"
                    continue
                }
                checkOwner(previews, server, origin, owner, epoch)
                // An id that already has an asset is not downloaded again. Only its stale error
                // and revoked flags are cleared.
                if (previews.assets.containsKey(mediaId)) {
                    previews.errors.remove(mediaId)
                    previews.revokedMedia.remove(mediaId)
                } else {
                    val bitmap = ServerPreviewCache.load(context, server, mediaId, false)
                    // Each suspending step is followed by a cancellation check and an owner check,
                    // so a late result never reaches a replaced holder.
                    coroutineContext.ensureActive()
                    checkOwner(previews, server, origin, owner, epoch)
                    withContext(Dispatchers.IO) {
                            val cacheDirectory = File(context.cacheDir, "generation-result-previews")
                            cacheDirectory.mkdirs()
                            temporary = File.createTempFile("result-", ".png", cacheDirectory)
                            temporary!!.outputStream().use { output ->
                                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "预览保存失败" }
                        }
                    }
                    coroutineContext.ensureActive()
                    checkOwner(previews, server, origin, owner, epoch)
                    // Moderation is asked again after the download, because the status may have
                    // changed while the image was loading.
                    val finalStatus = JSONObject(server.request("/api/client/media/$mediaId/moderation"))
                    if (!finalStatus.optBoolean("allowed")) {
                        previews.remove(mediaId)
                        previews.revokedMedia[mediaId] = true
                        previews.errors[mediaId] = "结果审核状态已改变，请刷新"
                        continue
                    }
                    checkOwner(previews, server, origin, owner, epoch)
                    previews.put(
                        mediaId,
                        checkNotNull(temporary),
                        "生成图片",
                        task?.optString("prompt").orEmpty(),
                        task?.optString("parameters_json", "{}").orEmpty(),
                        CloudMediaIdentity.marker(origin, owner, mediaId)
                    )
                    previews.revokedMedia.remove(mediaId)
                    // Clearing the reference stops the finally block from deleting the file that
                    // was just passed to put.
                    temporary = null
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the effect stops without recording an error.
                throw error
            } catch (error: Exception) {
                // If the coroutine was cancelled, this throws, so a failure caused by cancellation
                // is not shown as an error.
                coroutineContext.ensureActive()
                if (isCurrent(previews, server, origin, owner, epoch)) {
                    // The statuses 401, 403 and 404 mark the media as revoked and remove its
                    // asset. Other failures only record a message, so the id is tried again on the
                    // next run.
                    if (error is ServerHttpException && error.status in setOf(401, 403, 404)) {
                        previews.remove(mediaId)
                        previews.revokedMedia[mediaId] = true
                    }
                    previews.errors[mediaId] = error.message ?: "图片暂不可预览，请重试"
                }
            } finally {
                // Runs on every path that did not reach put, including skips and errors, so
                // abandoned temporary PNGs are removed.
                temporary?.delete()
            }
        }
    }
    return previews
}

/**
 * True only while the holder is still current and the session is still logged in with the same
 * base URL, profile id and cache epoch captured at composition.
 */
private fun isCurrent(
    previews: CloudImageResultPreviews,
    server: ServerSession,
    origin: String,
    owner: String,
    epoch: Long
): Boolean = previews.current() &&
    server.loggedIn &&
    server.baseUrl == origin &&
    server.profile?.optString("id") == owner &&
    server.readCacheEpoch == epoch

private fun checkOwner(
    previews: CloudImageResultPreviews,
    server: ServerSession,
    origin: String,
    owner: String,
    epoch: Long
) {
    // Throws IllegalStateException when the session has changed. The catch block then checks
    // isCurrent, and because that is false, it records nothing.
    check(isCurrent(previews, server, origin, owner, epoch)) { "登录账号已改变，请重新查看结果" }
}
