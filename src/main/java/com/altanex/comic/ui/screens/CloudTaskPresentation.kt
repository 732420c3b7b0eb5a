/*
 * Renders the result page of one cloud generation task from its raw JSON: a preview box for the
 * selected output, a tab strip for batches, status and moderation text, a bottom action bar, and
 * dialogs for task details, exit confirmation, export and fullscreen viewing. Every display
 * decision is recomputed on each recomposition from the task JSON and the caller's maps of local,
 * saved, removed and failed media. The composable itself keeps only UI state, such as the selected
 * output key and which overlay is open. Actions that need the original file go through
 * withOriginal. It uses the loaded asset, or asks the caller to resolve one through
 * onResolveLocal.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.GenerationBatchSummary
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.generationOutputKey
import com.altanex.comic.model.generationProviderPath
import com.altanex.comic.ui.components.ExportAssetsDialog
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.SingleExportStatus
import com.altanex.comic.ui.components.rememberNativeVideoAspectRatio
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from UI flags, the screen holds no data of its own and reports every action through
 * callbacks. localAssets and savedAssets are keyed by output position, while outputNotes and
 * saveErrors are keyed by media id. When onPublish, onShare or onResolveLocal is null, the
 * matching buttons and flows are switched off.
 */
@Composable
fun CloudTaskPresentation(
    task: JSONObject?,
    taskId: String,
    localAssets: Map<Int, LocalAsset?> = emptyMap(),
    busy: Boolean = false,
    statusMessage: String = "",
    onBack: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onSaveTemplate: () -> Unit = {},
    onCancel: () -> Unit = {},
    onView: (Int) -> Unit = {},
    onSelectOutput: (Int) -> Unit = {},
    onEdit: () -> Unit = {},
    onContinue: () -> Unit = {},
    onAssets: () -> Unit = {},
    onPublish: ((Int) -> Unit)? = null,
    onShare: ((Int) -> Unit)? = null,
    onToggleFavorite: (LocalAsset) -> Unit = {},
    exportStatus: SingleExportStatus? = null,
    templateSaved: Boolean = false,
    outputNotes: Map<String, String> = emptyMap(),
    savedAssets: Map<Int, LocalAsset> = emptyMap(),
    saveErrors: Map<String, String> = emptyMap(),
    removedMediaIds: Set<String> = emptySet(),
    onOpenSupport: () -> Unit = {},
    onResolveLocal: ((Int, (LocalAsset) -> Unit) -> Unit)? = null,
    showCost: Boolean = false,
    allowPrivatePreview: Boolean = false,
    modelNames: Map<String, String> = emptyMap(),
    previewAssets: Map<Int, LocalAsset?> = emptyMap(),
    previewFailedOutputs: Map<String, String> = emptyMap(),
    revokedMedia: Set<String> = emptySet(),
    onRetryPreviews: () -> Unit = {},
    resultInteraction: Boolean = false,
    resultRetryAvailable: Boolean = false,
) {
    // Previews loaded for the page count as saved assets, revoked media as removed, and preview
    // failures as save errors of their media.
    val savedAssets = previewAssets.filterValues { it != null }.mapValues { it.value!! } + savedAssets
    val removedMediaIds = removedMediaIds + revokedMedia
    val saveErrors = previewFailedOutputs + saveErrors
    // Stores the chosen output's key rather than its position, and resets to empty when taskId
    // changes.
    var selectedOutputKey by remember(taskId) { mutableStateOf("") }
    var promptExpanded by remember(taskId) { mutableStateOf(false) }
    var details by remember { mutableStateOf(false) }
    // The export flags are keyed on taskId, so switching tasks drops any pending export.
    var exporting by remember(taskId) { mutableStateOf(false) }
    var exportAsset by remember(taskId) { mutableStateOf<LocalAsset?>(null) }
    var fullscreen by remember { mutableStateOf(false) }
    // rememberSaveable keeps the exit dialog open across configuration changes.
    var exitConfirmation by rememberSaveable(taskId) { mutableStateOf(false) }
    // Stays null until the export dialog reports a status; the blur below uses it to unblur once
    // progress shows.
    var exportProgress by remember { mutableStateOf<SingleExportStatus?>(null) }

    // A missing task or a missing outputs array yields an empty array, so every later length check
    // sees zero outputs.
    val outputs = task?.optJSONArray("outputs") ?: JSONArray()
    // Finds the selected output by key; when no key matches, including the initial empty key,
    // index falls back to 0.
    val index = (0 until outputs.length()).firstOrNull {
        generationOutputKey(outputs.optJSONObject(it), it) == selectedOutputKey
    } ?: 0
    val output = outputs.optJSONObject(index)
    // Empty when there is no output, which keeps the keyed state and map lookups below well
    // defined.
    val mediaId = output?.optString("media_id") ?: ""

    // Also keyed on mediaId, so moving to another output closes any open private preview and
    // forgets its asset and ratio.
    var privatePreviewOpen by remember(taskId, mediaId) { mutableStateOf(false) }
    var privatePreviewAsset by remember(taskId, mediaId) { mutableStateOf<LocalAsset?>(null) }
    var privateAspectRatio by remember(taskId, mediaId) { mutableStateOf<Float?>(null) }

    // Select the first output once the task has one
    LaunchedEffect(taskId, output?.optString("media_id")) {
        // Writes only while nothing is selected, so a later media id change does not override the
        // user's choice.
        if (output != null && selectedOutputKey.isBlank()) {
            selectedOutputKey = generationOutputKey(output, index)
        }
    }

    val state = task?.optString("state") ?: ""
    // parameters_json holds JSON as a string; malformed text makes the parse throw and the
    // provider becomes empty.
    val provider = runCatching {
        JSONObject(task?.optString("parameters_json", "{}") ?: "{}").optString("provider")
    }.getOrDefault("")
    // A task whose provider gets no path from generationProviderPath counts as retired and never
    // as processing, even while QUEUED or RUNNING.
    val retiredTask = task != null && generationProviderPath(provider) == null
    val processing = listOf("QUEUED", "RUNNING").contains(state) && !retiredTask
    val summary = GenerationBatchSummary.read(task)
    val video = task?.optString("mode")?.endsWith("VIDEO") == true
    val moderation = output?.optJSONObject("moderation")
    // An output is reviewable once the task has succeeded, or while it is still running if a batch
    // summary exists, and only if its media was not removed.
    val reviewable = (state == "SUCCEEDED" || (state == "RUNNING" && summary != null)) &&
        !removedMediaIds.contains(mediaId)
    // Needs an explicit allowed flag; a missing moderation object means not allowed.
    val allowed = reviewable && moderation != null && moderation.optBoolean("allowed")
    // Private preview is a separate, video-only path that needs both the caller's
    // allowPrivatePreview and the moderation flag privatePreviewAllowed.
    val privateAllowed = reviewable && video && allowPrivatePreview && moderation != null &&
        moderation.optBoolean("privatePreviewAllowed")
    val waiting = processing && output == null
    // asset is the locally loaded file at this position. displayAsset also falls back to
    // savedAssets, but only when fully allowed, so a privately previewable output never gets a
    // displayAsset.
    val asset = if (allowed || privateAllowed) localAssets[index] else null
    val displayAsset = if (allowed) asset ?: savedAssets[index] else null
    // Private preview applies only when nothing can be shown normally and there is a media id.
    val privatePreview = privateAllowed && displayAsset == null && mediaId.isNotBlank()
    // Non-null only while the preview is open and still applicable; it drives the preview viewer
    // near the end.
    val previewAsset = privatePreviewAsset.takeIf { privatePreview && privatePreviewOpen }
    val saveError = output?.optString("media_id")?.let { saveErrors[it] }
    // Parsed once per task object; malformed JSON falls back to an empty object, so every
    // optString read returns its default.
    val parameters = remember(task) {
        runCatching { JSONObject(task?.optString("parameters_json", "{}") ?: "{}") }.getOrElse { JSONObject() }
    }
    // The template title shows only for single-output tasks.
    val showTemplateTitle = parameters.optString("templateTitle").isNotBlank() && outputs.length() == 1
    // Maps the moderation state to a message; any other state, including a missing moderation
    // object, gets the fallback text.
    val moderationMessage = when (moderation?.optString("state")) {
        "PENDING", "UNSCANNED" -> "内容安全审核中，可离开页面稍后查看"
        "REVIEW" -> "待人工复核，暂不可保存"
        "BLOCK" -> "命中违规风险，已拦截，不可保存或分享"
        "ERROR" -> "审核异常，保持隔离，请联系客服"
        "DELETED" -> "素材已回收，生成记录保留，不可再次导入"
        else -> "未完成内容安全核验，请联系客服"
    }
    // Every requested output is stored, allowed and available locally
    val allSaved = displayAsset != null && state == "SUCCEEDED" && summary != null && summary.complete &&
        summary.storedCount == summary.requestedCount && outputs.length() == summary.requestedCount &&
        summary.creditText.isBlank() && task?.optString("error_message").isNullOrBlank() &&
        (0 until outputs.length()).all { i ->
            val item = outputs.optJSONObject(i)
            // Every output must have a media id, be allowed, not be removed, have no save error
            // and have a local or saved asset. For example, a 4-output batch where one output has
            // a save error shows no all-saved note.
            val itemMediaId = item?.optString("media_id")
            item != null && !itemMediaId.isNullOrBlank() &&
                item.optJSONObject("moderation")?.optBoolean("allowed") == true &&
                !removedMediaIds.contains(itemMediaId) &&
                saveErrors[itemMediaId].isNullOrBlank() &&
                (localAssets[i] ?: savedAssets[i]) != null
        }
    // Local resolution is offered only for allowed images; videos rely on assets already present.
    val canResolve = !video && allowed && onResolveLocal != null

    // An adaptive video takes its ratio from the displayed asset, or from privateAspectRatio
    // during private preview. Any other case leaves it null and falls through to the configured
    // ratio.
    val adaptiveRatio = if (video && parameters.optString("ratio") == "adaptive") {
        if (displayAsset != null) rememberNativeVideoAspectRatio(displayAsset) else privateAspectRatio
    } else {
        null
    }
    // With nothing to show and nothing to resolve, the placeholder uses a 0.5625 width-to-height
    // ratio.
    val aspectRatio = adaptiveRatio ?: if (displayAsset == null && !canResolve && !privatePreview) {
        0.5625f
    } else {
        // Parses "w:h", using 1 for any unparsable part and for a zero or negative height, then
        // clamps the result to 0.45..2.5. For example, "16:9" gives about 1.78, "1:3" gives 0.33
        // clamped to 0.45, "4:" gives 4 clamped to 2.5, and "adaptive" gives 1.
        val parts = parameters.optString("ratio", "1:1").split(":")
        val width = parts.getOrNull(0)?.toFloatOrNull() ?: 1f
        val height = parts.getOrNull(1)?.toFloatOrNull()?.takeIf { it > 0f } ?: 1f
        (width / height).coerceIn(0.45f, 2.5f)
    }
    // For adaptive ratios, labels the measured ratio with the first preset within 0.01; for
    // example, 0.5625 matches "9:16". An unmeasured or unmatched ratio gets the fallback label.
    val ratioLabel = if (parameters.optString("ratio") == "adaptive") {
        adaptiveRatio?.let { ratio ->
            listOf("1:1", "2:3", "3:2", "4:3", "3:4", "16:9", "9:16", "21:9").firstOrNull {
                val parts = it.split(":")
                abs(ratio - parts[0].toFloat() / parts[1].toFloat()) < 0.01f
            }
        } ?: "自动"
    } else {
        parameters.optString("ratio")
    }
    // Top padding depends on the preview shape: a 4:3 image gets 44.5dp, a square image 20.5dp and
    // a square video 39dp. An empty preview or any other ratio gets 7dp.
    val topPadding = when {
        displayAsset == null && !canResolve -> 7.dp
        !video && abs(aspectRatio - 4f / 3f) < 0.01f -> 44.5.dp
        !video && abs(aspectRatio - 1f) < 0.01f -> 20.5.dp
        video && abs(aspectRatio - 1f) < 0.01f -> 39.dp
        else -> 7.dp
    }

    // Leaving while the task still runs asks for confirmation first
    fun leave() {
        if (processing) exitConfirmation = true else onBack()
    }

    // Runs the action with the original asset, resolving it locally when it is not loaded yet
    fun withOriginal(action: (LocalAsset) -> Unit) {
        if (asset != null) {
            action(asset)
        } else if (allowed || privateAllowed) {
            // When neither permission holds, the action is dropped. Otherwise the caller receives
            // the output index and the action to run with the asset it resolves.
            onResolveLocal?.invoke(index, action)
        }
    }

    // Intercepts system back only while the task runs and no dialog, viewer or export is open;
    // otherwise back falls through to the next handler.
    BackHandler(enabled = processing && !details && !fullscreen && !exporting) { leave() }

    // Blurs the page behind the details dialog, behind the exit confirmation, and behind the
    // export dialog until that dialog reports progress.
    Column(
        Modifier.fillMaxSize().blur(
            if (!details && !exitConfirmation && (!exporting || exportProgress != null)) 0.dp else 10.dp
        )
    ) {
        Box(
            Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            IconButton(onClick = ::leave, modifier = Modifier.align(Alignment.CenterStart).size(32.dp)) {
                // A style redraw task that is still processing shows a back chevron instead of a
                // close icon.
                Icon(
                    if (task?.optString("mode") == "STYLE_REDRAW" && processing) Icons.Outlined.ChevronLeft
                    else Icons.Outlined.Close,
                    "返回",
                    Modifier.size(22.dp),
                    tint = PaperWhite
                )
            }
            Text("生成结果", color = PaperWhite, fontSize = 16.sp)
            Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically) {
                // Share appears for displayed or privately previewable outputs and goes through
                // withOriginal, so the resolved asset's id is shared.
                if ((displayAsset != null || privatePreview) && onShare != null) {
                    IconButton(
                        onClick = { withOriginal { onShare(it.id) } },
                        modifier = Modifier.size(35.dp),
                        enabled = !busy
                    ) {
                        Icon(Icons.Outlined.Share, "分享", tint = PaperWhite)
                    }
                }
            }
        }
        // weight(1f) lets the list fill the space between the top bar and the bottom action row.
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("cloud-result-list"),
            contentPadding = PaddingValues(12.dp, topPadding, 12.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(15.dp)
        ) {
            if (showTemplateTitle) {
                item { Text(parameters.optString("templateTitle"), color = PaperWhite, fontSize = 15.sp) }
            }
            item {
                // Tapping opens the fullscreen viewer for a displayed asset. Otherwise it opens
                // the private preview with whatever local or saved asset exists at this position.
                Box(
                    Modifier.fillMaxWidth().aspectRatio(aspectRatio).clip(RoundedCornerShape(14.dp))
                        .background(Color.White.copy(alpha = 0.06f))
                        .clickable(enabled = !busy && (displayAsset != null || privatePreview)) {
                            if (displayAsset != null) {
                                fullscreen = true
                            } else {
                                privatePreviewAsset = localAssets[index] ?: savedAssets[index]
                                privatePreviewOpen = true
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // Order matters: a spinner while no output exists yet, then the ratio label,
                    // then the moderation message, and only then the plain task state.
                    when {
                        waiting -> CircularProgressIndicator(color = Cyan)
                        displayAsset != null || privatePreview ->
                            Text(ratioLabel, color = PaperWhite, fontSize = 12.sp)
                        moderation != null && !allowed -> Text(moderationMessage, color = MutedWhite, fontSize = 12.sp)
                        else -> Text(cloudTaskState(state), color = MutedWhite, fontSize = 12.sp)
                    }
                }
            }
            // Tabs appear only for batches. Tabs for removed media are disabled, and tapping a tab
            // stores its key, which moves index on the next recomposition.
            if (outputs.length() > 1) {
                item {
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        for (i in 0 until outputs.length()) {
                            val key = generationOutputKey(outputs.optJSONObject(i), i)
                            val hidden = outputs.optJSONObject(i)?.optString("media_id") in removedMediaIds
                            TextButton(onClick = { selectedOutputKey = key }, enabled = !busy && !hidden) {
                                Text("${i + 1}", color = if (i == index) Cyan else PaperWhite)
                            }
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(cloudTaskState(state), color = PaperWhite, fontSize = 14.sp)
                    if (statusMessage.isNotBlank()) {
                        // The status text collapses to two lines; tapping it toggles the full
                        // text.
                        Text(
                            statusMessage,
                            color = MutedWhite,
                            fontSize = 12.sp,
                            maxLines = if (promptExpanded) Int.MAX_VALUE else 2,
                            modifier = Modifier.clickable { promptExpanded = !promptExpanded }
                        )
                    }
                    summary?.creditText?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = MutedWhite, fontSize = 12.sp)
                    }
                    outputNotes[mediaId]?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = MutedWhite, fontSize = 12.sp)
                    }
                    // Outputs that are not allowed get the moderation text plus a support button.
                    if (moderation != null && !allowed) {
                        Text(moderationMessage, color = MutedWhite, fontSize = 12.sp)
                        TextButton(onClick = onOpenSupport) { Text("联系客服", color = Cyan) }
                    }
                    if (!saveError.isNullOrBlank()) {
                        Text(saveError, color = MutedWhite, fontSize = 12.sp)
                        if (resultRetryAvailable && previewFailedOutputs.containsKey(mediaId)) {
                            TextButton(onClick = onRetryPreviews, enabled = !busy) { Text("重新加载预览", color = Cyan) }
                        }
                    }
                    // A first load that failed offers to read the task again.
                    if (resultInteraction && resultRetryAvailable) {
                        TextButton(onClick = onRefresh, enabled = !busy) { Text("重新读取", color = Cyan) }
                    }
                    if (allSaved) {
                        Text("已全部保存", color = Cyan, fontSize = 12.sp)
                    }
                    TextButton(onClick = { details = true }) { Text("任务详情", color = Cyan) }
                }
            }
        }
        // The bar is drawn only when a task exists.
        if (task != null) {
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.65f)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The bar has three layouts. A task with no outputs gets follow-up tiles. When
                // nothing is displayable and the asset cannot be resolved locally, a single
                // save-or-view button appears. Otherwise the full favorite, download, edit and
                // publish set shows.
                if (outputs.length() == 0) {
                    CloudBottomTile("重新编辑", Icons.Outlined.Edit, Modifier.weight(1f), onEdit)
                    CloudBottomTile("继续创作", Icons.Outlined.Add, Modifier.weight(1f), onContinue)
                    CloudBottomTile("我的资产", Icons.Outlined.FolderOpen, Modifier.weight(1f), onAssets)
                } else if (!privatePreview && (displayAsset == null || asset == null && onResolveLocal == null)) {
                    // Enabled only for allowed outputs; it passes the current position to onView.
                    ProActionButton(
                        if (busy) "正在获取…" else "保存 / 查看结果 ${index + 1}",
                        { onView(index) },
                        Modifier,
                        !busy && allowed
                    )
                } else {
                    // Favorite state is read from the loaded asset only, so an asset that is only
                    // saved shows as not favorited.
                    CreationResultCircleAction(
                        if (asset != null && asset.favorite) "取消收藏" else "收藏",
                        Icons.Outlined.StarBorder,
                        !busy && allowed,
                        if (asset != null && asset.favorite) Cyan else PaperWhite
                    ) { withOriginal(onToggleFavorite) }
                    // Resolves the original, then sets both export flags so the export dialog
                    // below renders with it.
                    CreationResultCircleAction("下载结果", Icons.Outlined.Download, !busy) {
                        withOriginal {
                            exportAsset = it
                            exporting = true
                        }
                    }
                    CreationResultCircleAction("重新编辑", Icons.Outlined.Edit, !busy) { onEdit() }
                    // Publishes when onPublish exists; otherwise it reopens the private preview or
                    // falls back to onView. The button is disabled while the private preview is
                    // open.
                    ProActionButton(
                        if (onPublish != null) "发布作品" else "查看作品",
                        {
                            if (onPublish != null) {
                                withOriginal { onPublish(it.id) }
                            } else if (privatePreview) {
                                privatePreviewAsset = localAssets[index] ?: savedAssets[index]
                                privatePreviewOpen = true
                            } else {
                                onView(index)
                            }
                        },
                        Modifier.weight(1f).height(40.dp),
                        !busy && !privatePreviewOpen,
                        if (onPublish != null) SocialSendIcon else null
                    )
                }
            }
        }
    }

    if (details) {
        AlertDialog(
            onDismissRequest = { details = false },
            confirmButton = {
                TextButton(onClick = { details = false }) { Text("关闭") }
            },
            title = { Text("任务详情") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("任务编号：$taskId", color = MutedWhite, fontSize = 12.sp)
                    // Each action button in the dialog closes the dialog first, then runs its
                    // callback.
                    TextButton(
                        onClick = {
                            details = false
                            onRefresh()
                        },
                        enabled = !busy
                    ) { Text("刷新状态") }
                    if (task != null) {
                        // Shows the task's cost field; org.json's optLong gives 0 when the field
                        // is missing.
                        Text("${cloudTaskState(state)} · 预扣 ${task.optLong("cost")} 算力", color = PaperWhite)
                        modelNames["$provider:${parameters.optString("model")}"]?.let { Text("模型：$it", color = MutedWhite, fontSize = 12.sp) }
                        Text(
                            if (retiredTask) "原生成通道已移除，历史结果仍可查看；重新创作需选择可用模型并重新报价。"
                            else "结果不明时只核对原任务，不会自动重复调用。",
                            color = MutedWhite,
                            fontSize = 12.sp
                        )
                        TextButton(
                            onClick = {
                                details = false
                                onSaveTemplate()
                            },
                            enabled = !busy && !templateSaved
                        ) { Text(if (templateSaved) "已存为模板" else "存为模板") }
                        // Cancel needs a provider path and a queued or running state; for the
                        // SEEDREAM provider, only queued tasks can be cancelled.
                        if (generationProviderPath(provider) != null &&
                            listOf("QUEUED", "RUNNING").contains(state) &&
                            (provider != "SEEDREAM" || state == "QUEUED")
                        ) {
                            TextButton(
                                onClick = {
                                    details = false
                                    onCancel()
                                },
                                enabled = !busy
                            ) { Text(if (state == "QUEUED") "取消排队" else "取消生成") }
                        }
                        // Unlike the top-bar share, this one needs a displayed asset; private
                        // preview alone does not show it.
                        if (displayAsset != null && onShare != null) {
                            TextButton(
                                onClick = {
                                    details = false
                                    withOriginal { onShare(it.id) }
                                },
                                enabled = !busy
                            ) { Text("分享") }
                        }
                    }
                }
            }
        )
    }

    // Confirming closes the dialog and calls onBack; dismissing keeps the user on the page.
    if (exitConfirmation) {
        CreationInfoDialog(
            "该页面${if (video) "视频" else "图片"}仍在继续生成，可在资产页的创作库查看",
            { exitConfirmation = false },
            {
                exitConfirmation = false
                onBack()
            }
        )
    }

    if (exporting && exportAsset != null) {
        // exportAsset is a delegated state property, which Kotlin cannot smart-cast, so
        // checkNotNull re-reads it after the null check. Status updates feed exportProgress, and
        // finishing clears all export state.
        ExportAssetsDialog(listOf(checkNotNull(exportAsset)), { status -> exportProgress = status }) {
            exporting = false
            exportProgress = null
            exportAsset = null
        }
    }

    // The private viewer gets a single asset; closing it clears only the open flag.
    if (previewAsset != null) {
        CreationFullscreenViewer(listOf(previewAsset)) { privatePreviewOpen = false }
    }

    if (fullscreen && displayAsset != null) {
        // The viewer pages through every allowed, non-removed output that has a local or saved
        // asset. Blocked outputs are skipped, so page numbers need not equal output positions.
        val viewerAssets = (0 until outputs.length()).mapNotNull { i ->
            val item = localAssets[i] ?: savedAssets[i]
            val itemOutput = outputs.optJSONObject(i)
            val itemModeration = itemOutput?.optJSONObject("moderation")
            item.takeIf {
                itemOutput != null && itemModeration != null && itemModeration.optBoolean("allowed") &&
                    outputs.optJSONObject(i)?.optString("media_id") !in removedMediaIds
            }
        }
        // Finds the current asset's page by equality within that filtered list.
        val viewerIndex = viewerAssets.indexOf(displayAsset)
        CreationFullscreenViewer(
            viewerAssets,
            viewerIndex,
            isGeneratedImageResult = !video,
            onSelected = { page ->
                val pageAsset = viewerAssets.getOrNull(page)
                if (pageAsset != null) {
                    // Maps a viewer page back to its output by asset id and selects that output,
                    // so after the viewer closes the page shows the last output viewed.
                    val outputIndex = (0 until outputs.length()).firstOrNull { i ->
                        (localAssets[i] ?: savedAssets[i])?.id == pageAsset.id
                    }
                    if (outputIndex != null) {
                        selectedOutputKey = generationOutputKey(outputs.optJSONObject(outputIndex), outputIndex)
                    }
                }
            },
            onDismiss = { fullscreen = false }
        )
    }
}
