/*
 * Shows one cloud generation task. It loads the task record from the server, then polls every 15
 * seconds while the task is queued or running or an output still waits on moderation, and passes
 * the result to CloudTaskPresentation with matching workspace assets and image previews. All
 * per-task state is keyed on the task id and on an account key built from base URL, profile id and
 * read-cache epoch, so switching account or server discards it. Callbacks increment
 * refreshRevision to restart the loading effect. Template saving and local resolution go through
 * saveTemplate and resolveLocal, which share these same state holders.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.PendingTemplateStore
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CloudMediaIdentity
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.generationProviderPath
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun CloudProgressScreen(
    id: String,
    onBack: () -> Unit,
    onOpenResult: (Int) -> Unit,
    onEdit: ((GenerationSpec) -> Unit)? = null,
    onRetry: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    onRevoke: ((Int) -> Unit)? = null,
    onOpenAsset: ((Int) -> Unit)? = null,
) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val workspace = LocalWorkspace.get(context)
    val scope = rememberCoroutineScope()
    // Identifies the signed-in account; state is reset when it changes.
    val accountKey = "${server.baseUrl}|${server.profile?.optString("id").orEmpty()}|${server.readCacheEpoch}"
    val reloadRevision = rememberServerResumeRevision()
    val pendingTemplates = remember { PendingTemplateStore(context) }
    // Unlike the other holders, this uses rememberSaveable, so the saved flag survives recreation;
    // it still resets when the id or account key changes.
    val templateSaved = rememberSaveable(id, accountKey) { mutableStateOf(false) }
    val deletedTitle = remember(id, accountKey) { mutableStateOf<String?>(null) }
    // Holds a deferred action awaiting confirmation (it is passed to resolveLocal). The dialog
    // below clears it before running it, so the action runs at most once per confirm.
    val pendingHighCostAction = remember(id, accountKey) { mutableStateOf<(() -> Unit)?>(null) }
    val task = remember(id, accountKey) { mutableStateOf<JSONObject?>(null) }
    val message = remember(id, accountKey) { mutableStateOf("") }
    val error = remember(id, accountKey) { mutableStateOf("") }
    val savingTemplate = remember(id, accountKey) { mutableStateOf(false) }
    // A key of the LaunchedEffect, so each increment cancels the running load and starts a fresh
    // one.
    val refreshRevision = remember(id, accountKey) { mutableIntStateOf(0) }
    // While deletedTitle is non-null, the dialog offers to call saveTemplate again with the same
    // state holders; dismissing only clears the title.
    if (deletedTitle.value != null) {
        AlertDialog(
            onDismissRequest = { deletedTitle.value = null },
            confirmButton = {
                TextButton(onClick = {
                    saveTemplate(
                        server, scope, task, savingTemplate, templateSaved,
                        message, pendingTemplates, id, accountKey, deletedTitle,
                    )
                }) { Text("重新保存") }
            },
            dismissButton = {
                TextButton(onClick = { deletedTitle.value = null }) { Text("取消") }
            },
            title = { Text("模板已被删除") },
            text = { Text("是否重新保存为模板？") },
        )
    }

    // Any key change cancels the previous run, including its polling delay, before a new run
    // starts.
    LaunchedEffect(id, refreshRevision.intValue, accountKey, reloadRevision) {
        // When signed out, the effect clears the task and shows a sign-in message without making
        // any request.
        if (!server.loggedIn) {
            task.value = null
            error.value = "请登录原账号后查看生成记录"
            return@LaunchedEffect
        }
        try {
            // checkAccount brackets every request, and ensureActive follows it, so a response
            // fetched across an account switch or a cancellation is checked before it is written
            // into task.
            checkProgressAccount(server, accountKey)
            var current = JSONObject(server.request("/api/client/tasks/$id"))
            currentCoroutineContext().ensureActive()
            checkProgressAccount(server, accountKey)
            task.value = current
            server.refresh()
            // Keep polling while the task runs or an output still awaits moderation.
            while (true) {
                checkProgressAccount(server, accountKey)
                error.value = ""
                val outputs = current.optJSONArray("outputs") ?: JSONArray()
                // An output counts as pending when it has a moderation object,
                // privatePreviewAllowed (defaulting to allowed) is false, and the state is PENDING
                // or UNSCANNED. For example, {allowed:false, state:"PENDING"} is pending;
                // {privatePreviewAllowed:true, state:"PENDING"} is not.
                val moderationPending = (0 until outputs.length()).any { index ->
                    outputs.getJSONObject(index).optJSONObject("moderation").let { moderation ->
                        moderation != null && !moderation.optBoolean(
                            "privatePreviewAllowed",
                            moderation.optBoolean("allowed"),
                        ) && moderation.optString("state") in setOf("PENDING", "UNSCANNED")
                    }
                }
                // Malformed parameters_json becomes an empty provider string before
                // generationProviderPath maps it; a null path ends polling.
                val providerPath = runCatching {
                    JSONObject(current.optString("parameters_json", "{}"))
                        .optString("provider")
                }.getOrDefault("").generationProviderPath()
                // Polling stops when there is no provider path, or when the state has left
                // QUEUED/RUNNING and nothing awaits moderation. A finished task with one PENDING
                // output keeps polling.
                if (
                    providerPath == null ||
                    (current.optString("state") !in setOf("QUEUED", "RUNNING") && !moderationPending)
                ) break
                delay(15_000)
                checkProgressAccount(server, accountKey)
                current = JSONObject(server.request("/api/client/tasks/$id"))
                currentCoroutineContext().ensureActive()
                checkProgressAccount(server, accountKey)
                task.value = current
                server.refresh()
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so that it ends the coroutine instead of being shown as a
            // read error.
            throw failure
        } catch (failure: Exception) {
            // If the effect was cancelled meanwhile, this throws, so a stale run never writes an
            // error.
            currentCoroutineContext().ensureActive()
            // The key is recomputed with the same formula as accountKey, so the error is shown
            // only if the failure belongs to the account still signed in.
            if (server.loggedIn &&
                accountKey == "${server.baseUrl}|${server.profile?.optString("id").orEmpty()}|${server.readCacheEpoch}"
            ) {
                // Only failures that invalidate the read snapshot drop the cached task; other
                // failures keep the last task on screen beside the message. A blank message falls
                // back to a generic one.
                if (failure.invalidatesReadSnapshot()) task.value = null
                error.value = failure.message
                    ?.takeIf { it.isNotBlank() } ?: "暂时无法读取任务，请稍后刷新"
            }
        }
    }

    val current = task.value
    val cachedOutputs = current?.optJSONArray("outputs") ?: JSONArray()
    // Maps each output index to the first non-deleted workspace asset whose identity matches this
    // server, profile and output media_id; the value is null when there is none.
    val localAssets = (0 until cachedOutputs.length()).associateWith { index ->
        val mediaId = cachedOutputs.getJSONObject(index).optString("media_id")
        workspace.assets.firstOrNull {
            CloudMediaIdentity.matches(it.taskId, server.baseUrl, server.profile?.optString("id").orEmpty(), mediaId) && !it.deleted
        }
    }
    val previews = rememberCloudImageResultPreviews(
        context,
        server,
        task.value,
        id,
        reloadRevision,
    )
    // Preview assets are looked up by media_id; an index with no object or no preview maps to
    // null.
    val previewAssets = (0 until cachedOutputs.length()).associateWith { index ->
        cachedOutputs.optJSONObject(index)?.optString("media_id")?.let { previews.assets[it] }
    }
    pendingHighCostAction.value?.let { action ->
        LanhuConfirmDialog(
            title = "视频送审",
            onDismiss = { pendingHighCostAction.value = null },
            onConfirm = { pendingHighCostAction.value = null; action() },
            confirmText = "送审并继续",
            body = "此操作需要通过内容审核。继续将视频交由阿里云审核。",
        )
    }

    // key rebuilds this subtree, including remembered model names, whenever the account or task
    // changes.
    key(accountKey, id) {
        val failures = previews.errors.toMap()
        val revokedMedia = previews.revokedMedia.keys.toSet()
        val modelNames = rememberModelNames(server.capabilities)
        val busy = savingTemplate.value
        val notice = when {
            error.value.isNotBlank() -> error.value
            else -> message.value
        }
        // Set only when there is no task at all and an error exists, meaning the first load
        // failed; it is passed as resultInteraction.
        val loadFailed = task.value == null &&
            error.value.isNotBlank()
        val saved = templateSaved.value
        CloudTaskPresentation(
            task.value,
            id,
            localAssets,
            busy,
            notice,
            onBack,
            {
                // Retry refreshes both the previews and the task record.
                previews.retry()
                refreshRevision.intValue++
            },
            {
                saveTemplate(
                    server, scope, task, savingTemplate, templateSaved,
                    message, pendingTemplates, id, accountKey, deletedTitle,
                )
            },
            {
                savingTemplate.value = true
                scope.launch { cloudProgressCancelAction(server, id, accountKey, task, refreshRevision, message, savingTemplate) }
            },
            { index ->
                resolveProgressLocal(
                    scope, task, savingTemplate, pendingHighCostAction, message,
                    server, accountKey, workspace, refreshRevision, context,
                    index, { onOpenResult(index) },
                )
            },
            onOpenResult,
            {
                // Does nothing until a task has loaded.
                val currentTask = task.value
                if (currentTask != null) {
                    // Invalid parameters fall back to an empty object, so GenerationSpec.read
                    // still sees the task's mode and prompt.
                    val parameters = runCatching {
                        JSONObject(currentTask.optString("parameters_json", "{}"))
                    }.getOrDefault(JSONObject())
                    val spec = runCatching {
                        GenerationSpec.read(
                            parameters.put("mode", currentTask.optString("mode"))
                                .put("prompt", currentTask.optString("prompt")),
                        )
                    }.getOrNull()
                    // Without a readable spec or an onEdit handler, editing falls back to going
                    // back.
                    if (spec != null && onEdit != null) {
                        onEdit(
                            spec.copy(
                                mode = if (spec.mode == CreationMode.TEXT_VIDEO && spec.assetReferences.isNotEmpty()) {
                                    CreationMode.IMAGE_VIDEO
                                } else {
                                    spec.mode
                                },
                                assetReferences = emptyList(),
                                references = emptyList(),
                            ),
                        )
                    } else {
                        onBack()
                    }
                }
            },
            onRetry ?: onBack,
            onDismiss ?: onBack,
            onRevoke,
            onOpenAsset,
            { asset ->
                savingTemplate.value = true
                scope.launch { cloudProgressFavoriteAction(server, workspace, asset, accountKey, message, savingTemplate) }
            },
            templateSaved = saved,
            modelNames = modelNames,
            previewAssets = previewAssets,
            previewFailedOutputs = failures,
            revokedMedia = revokedMedia,
            onRetryPreviews = { previews.retry() },
            onResolveLocal = { index, ready ->
                resolveProgressLocal(
                    scope, task, savingTemplate, pendingHighCostAction, message,
                    server, accountKey, workspace, refreshRevision, context,
                    index, ready,
                )
            },
            resultInteraction = loadFailed,
            resultRetryAvailable = true,
        )
    }
}
