/*
 * Saves one output of a cloud generation task into the local workspace as an asset flagged for
 * review. It acts only once the task counts as finished and moderation allows use or a private
 * preview. If the output is only previewable, it does not save yet: it stores a confirm action in
 * action, and invoking that action re-enters this function with confirmedGeneratedReview set,
 * which waits for moderation first. busy blocks overlapping saves, errorText receives failures,
 * and onComplete runs only if the account still matches accountSnapshot after the save.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.DownloadPurpose
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CloudMediaIdentity
import com.altanex.comic.model.GenerationBatchSummary
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.generationProviderName
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** 把云端生成结果保存进本地工作区并标记为待审核，成功后回报该素材。 */
@Suppress("LongParameterList")
internal fun resolveProgressLocal(
    scope: CoroutineScope,
    task: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    action: MutableState<(() -> Unit)?>,
    errorText: MutableState<String>,
    session: ServerSession,
    accountSnapshot: String,
    workspace: LocalWorkspace,
    reviewVersion: MutableIntState,
    context: Context,
    index: Int,
    onComplete: (LocalAsset) -> Unit,
    confirmedGeneratedReview: Boolean = false,
) {
    // Any missing task, outputs array, output entry or moderation object returns without touching
    // state.
    val current = task.value ?: return
    val outputs = current.optJSONArray("outputs") ?: return
    val output = outputs.optJSONObject(index) ?: return
    val moderation = output.optJSONObject("moderation") ?: return
    // A save already in progress returns at once, so repeated taps cannot start parallel
    // downloads.
    if (busy.value || (!moderation.optBoolean("allowed") && !moderation.optBoolean("privatePreviewAllowed"))) return
    val summary = GenerationBatchSummary.read(current)
    // Because && binds tighter than ||, this reads SUCCEEDED or (RUNNING with a batch summary);
    // RUNNING with a null summary returns.
    val isFinished = current.optString("state") == "SUCCEEDED" ||
        current.optString("state") == "RUNNING" && summary != null
    if (!isFinished) return
    val mediaId = output.optString("media_id")
    val isVideo = current.optString("mode").endsWith("VIDEO")
    fun runSaveIfCompatible() {
        // busy is raised and the old error cleared before launching, and the finally block below
        // always lowers busy again.
        busy.value = true
        errorText.value = ""
        scope.launch {
            val asset = try {
                checkProgressAccount(session, accountSnapshot)
                if (confirmedGeneratedReview) {
                    try {
                        // The finally block bumps reviewVersion even if the wait throws, but only
                        // while the session still matches the snapshot format baseUrl|profile
                        // id|readCacheEpoch.
                        session.awaitMediaModeration(mediaId)
                    } finally {
                        if (
                            session.loggedIn &&
                            accountSnapshot == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
                        ) {
                            reviewVersion.intValue += 1
                        }
                    }
                }
                checkProgressAccount(session, accountSnapshot)
                // Moderation is fetched again from the server rather than read from the task JSON,
                // which may be stale by now.
                val moderation = JSONObject(session.request("/api/client/media/$mediaId/moderation"))
                if (!moderation.optBoolean("allowed")) error("审核状态已改变，暂不可使用此结果")
                checkProgressAccount(session, accountSnapshot)
                // An existing non-deleted asset with the same server, profile and media identity
                // is reused, so saving twice does not download or add a duplicate.
                val found = workspace.assets.firstOrNull {
                    CloudMediaIdentity.matches(it.taskId, session.baseUrl, session.profile?.optString("id").orEmpty(), mediaId) && !it.deleted
                } ?: run {
                    val path = session.downloadResult(context, mediaId, isVideo, DownloadPurpose.SAVE_ORIGINAL)
                    val saved = runCatching {
                        checkProgressAccount(session, accountSnapshot)
                        // Moderation is checked a third time after the download, because the
                        // result may have been revoked while downloading.
                        val savedModeration = JSONObject(
                            session.request(
                                "/api/client/media/$mediaId/moderation",
                            ),
                        )
                        if (!savedModeration.optBoolean("allowed")) {
                            error("审核状态已改变，暂不可保存此结果")
                        }
                        checkProgressAccount(session, accountSnapshot)
                        val marker = CloudMediaIdentity.marker(
                            session.baseUrl, session.profile?.optString("id").orEmpty(), mediaId,
                        )
                        val provider = generationProviderName(
                            JSONObject(current.optString("parameters_json", "{}")).optString("provider"),
                        )
                        // The title uses the provider name and the 1-based index, so index 0
                        // becomes number 1.
                        val added = workspace.addMedia(path, isVideo, "${provider}生成 ${index + 1}", marker)
                        workspace.update(added.id) {
                            it.copy(
                                prompt = current.optString("prompt"),
                                requestSnapshot = current.optString("prompt"),
                                parameters = current.optString("parameters_json"),
                                needsReview = true,
                            )
                        }
                        added
                    }.getOrElse { error ->
                        // 只清理下载到本地的临时文件
                        if (path.startsWith("file:")) {
                            // On any failure only a file: URI is deleted, then the error is
                            // rethrown to the outer handler.
                            File(Uri.parse(path).path.orEmpty()).delete()
                        }
                        throw error
                    }
                    // The asset is read back from workspace.assets so the caller sees the fields
                    // written by update.
                    workspace.assets.first { it.id == saved.id }
                }
                checkProgressAccount(session, accountSnapshot)
                found
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is neither shown as an error nor swallowed.
                throw error
            } catch (error: Exception) {
                // Any other failure becomes the error text and yields a null asset, which skips
                // onComplete.
                errorText.value = error.message ?: "结果暂不可保存，请重试"
                null
            } finally {
                busy.value = false
            }
            asset?.let {
                // If the account or cache epoch changed during the save, the asset is kept but not
                // reported.
                if (
                    session.loggedIn &&
                    accountSnapshot == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
                ) {
                    onComplete(it)
                }
            }
        }
    }
    // A previewable but not yet allowed result waits for user confirmation instead of saving.
    if (!moderation.optBoolean("allowed") && !confirmedGeneratedReview) {
        // 用户确认后按 media_id 重新定位该结果，并以已确认审核的方式再次处理
        action.value = {
            val latestOutputs = task.value?.optJSONArray("outputs")
            val latestIndex = (0 until (latestOutputs?.length() ?: 0)).firstOrNull {
                // The output is found again by media_id because the outputs array may have been
                // replaced since; if it is gone, the action does nothing.
                latestOutputs?.optJSONObject(it)?.optString("media_id") == mediaId
            }
            if (latestIndex != null) {
                // The re-entry passes true, so the check above is skipped and the save waits for
                // moderation first.
                resolveProgressLocal(
                    scope, task, busy, action, errorText, session, accountSnapshot, workspace,
                    reviewVersion, context, latestIndex, onComplete, true,
                )
            }
        }
        return
    }
    runSaveIfCompatible()
}
