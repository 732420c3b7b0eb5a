/*
 * Renders the preview card for one cloud generation result. It shows a private remote video
 * player, a local asset preview, or a status column with an icon, a title and a subtitle. All
 * state belongs to the caller. This code reads the task flags and writes back only through the
 * MutableState holders for full screen, playback, the loaded player asset, the poster ratio and
 * the export status. An export status overlay is drawn over whichever branch is showing, and
 * dismissing it clears the export flags.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.SingleExportStatus
import com.altanex.comic.ui.components.SingleExportStatusOverlay
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONArray
import org.json.JSONObject

/**
 * Must run inside BoxWithConstraints, because the card width comes from that scope's maxWidth.
 * resultRatio is width over height, so a 9:16 result (0.5625) is under 0.7 and becomes at most
 * 225dp wide and 400dp tall.
 */
@Composable
internal fun BoxWithConstraintsScope.CloudTaskResultPreview(
    output: JSONObject?,
    outputs: JSONArray,
    index: Int,
    preview: LocalAsset?,
    exportPresentation: SingleExportStatus?,
    resultRatio: Float,
    fullScreen: MutableState<Boolean>,
    resultExporting: MutableState<Boolean>,
    resultExportStatus: MutableState<SingleExportStatus?>,
    loading: Boolean,
    activeTask: JSONObject?,
    taskLoadFailed: Boolean,
    resultVisible: Boolean,
    safety: JSONObject?,
    retiredUnfinishedTask: Boolean,
    taskState: String,
    waitingForExpectedOutput: Boolean,
    remoteVideo: Boolean,
    mediaId: String,
    playerAsset: MutableState<LocalAsset?>,
    posterRatio: MutableState<Float>,
    playbackRequested: MutableState<Boolean>,
    templateSingle: Boolean,
    video: Boolean,
    safetyMessage: String,
) {
    // Tall results are capped at 225dp wide; others use the available width minus a small inset.
    Box(Modifier.width(if (resultRatio < 0.7f) minOf(maxWidth, 225.dp) else (maxWidth - 11.dp).coerceAtLeast(1.dp)).aspectRatio(resultRatio).clip(RoundedCornerShape(10.dp)).background(Color(0xFF141420)).designInsetGlassEdge().border(0.5.dp, Color.White.copy(alpha = 0.28f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
        // The remote video branch takes priority, so a non-null preview is ignored whenever
        // remoteVideo is true.
        if (remoteVideo) {
            // Controls are hidden and playback follows playbackRequested. The loaded asset and the
            // reported poster ratio are handed back through playerAsset and posterRatio.
            ServerMediaPreview(
                mediaId,
                true,
                modifier = Modifier.fillMaxSize().testTag("cloud-private-video-preview"),
                playing = playbackRequested.value,
                onAssetLoaded = { playerAsset.value = it },
                showControls = false,
                contentScale = ContentScale.Fit,
                onRatioChanged = { posterRatio.value = it },
                privateMedia = true,
            )
            // Centered by the Box alignment. Nothing here resets playbackRequested, so once tapped
            // the button stays disabled.
            IconButton(
                onClick = { playbackRequested.value = true },
                enabled = !loading && !playbackRequested.value,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("cloud-private-video-play")
                    .semantics { contentDescription = "播放视频" },
            ) { Icon(Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(28.dp)) }
        } else if (preview != null) {
            // When output is null, the tag is built with "null" as its suffix.
            AssetPreview(preview, Modifier.fillMaxSize().testTag("cloud-preview-${output?.optString("media_id")}"), ContentScale.Fit, Color.Transparent)
            // This centered full-screen button appears only for video assets while no export is
            // running and the caller passes no export presentation.
            if (preview.video && !resultExporting.value && exportPresentation == null) {
                IconButton(onClick = { fullScreen.value = true }, modifier = Modifier.size(48.dp), enabled = !loading) { Icon(Icons.Outlined.Fullscreen, contentDescription = null, modifier = Modifier.size(30.dp)) }
            }
            // The counter is 1-based and hidden for single-template results; index 0 of 3 outputs
            // shows "1/3".
            if (!templateSingle) Text("${index + 1}/${outputs.length()}", Modifier.align(Alignment.BottomStart).padding(8.dp).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 4.dp), color = paperWhite, fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 16.5.sp)
            // The bottom-end full-screen button appears for every preview, so a video can show
            // both buttons at once. It is disabled while loading or exporting.
            IconButton(onClick = { fullScreen.value = true }, modifier = Modifier.align(Alignment.BottomEnd).size(48.dp), enabled = !loading && !resultExporting.value) { Icon(Icons.Outlined.Fullscreen, contentDescription = null, modifier = Modifier.size(30.dp)) }
        } else Column(Modifier.padding(16.dp).offset(y = (-20).dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Progress is only computed while an output is still expected and nothing is loading.
            // Otherwise it stays null, and the progress branches below are skipped.
            val progress = if (waitingForExpectedOutput && !loading) rememberGenerationProgress(activeTask) else null
            // Manual review shows a clock instead of a spinner. Otherwise a spinner shows while
            // the task is unread and did not fail to load, while output is expected, while a
            // hidden result's safety state is PENDING or UNSCANNED, or while loading. Failing all
            // of these, a cyan check marks a visible result and a coral error icon marks anything
            // else.
            if (progress?.status == GenerationStatus.MANUAL_REVIEW) {
                Icon(
                    Icons.Outlined.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = mutedWhite,
                )
            } else if (activeTask == null && !taskLoadFailed || waitingForExpectedOutput || !resultVisible && safety?.optString("state") in listOf("PENDING", "UNSCANNED") || loading) CreationLoadingIndicator() else Icon(if (resultVisible) Icons.Outlined.CheckCircle else Icons.Outlined.ErrorOutline, null, Modifier.size(34.dp), tint = if (resultVisible) cyan else coral)
            // The first matching case wins. For example, a load failure beats everything. A
            // retired task that is still QUEUED or RUNNING reports its channel as removed even
            // while waiting. A non-retired QUEUED task with no output and no progress shows the
            // queue text before the generating text.
            val title = when { taskLoadFailed -> "暂时无法读取任务"; activeTask == null -> "正在读取任务…"; loading -> "正在获取原文件…"; retiredUnfinishedTask && taskState in listOf("QUEUED", "RUNNING") -> "原生成通道已移除"; resultVisible -> "生成完成"; output != null -> "结果暂不可用"; progress != null -> progress.title; taskState == "QUEUED" -> "正在排队…"; waitingForExpectedOutput -> "${if (video) "视频" else "图片"}生成中…"; taskState == "FAILED" -> "生成失败"; taskState == "CANCELLED" -> "任务已取消"; else -> "结果暂不可用" }
            // Follows the title's order but has no unread-task or loading cases, so those states
            // fall through to later branches. An output that is not visible shows the caller's
            // safetyMessage.
            val subtitle = when { taskLoadFailed -> "点下方「刷新任务」重新读取"; retiredUnfinishedTask && taskState in listOf("QUEUED", "RUNNING") -> "历史任务保留，状态与算力请联系客服核对"; resultVisible -> "审核通过，点击下方查看原文件"; output != null -> safetyMessage; progress != null -> progress.waitText; waitingForExpectedOutput -> "可离开页面，后台将继续生成"; taskState == "FAILED" -> "算力变动以账本为准"; taskState == "CANCELLED" -> "任务已取消，算力变动以账本为准"; else -> "请稍后刷新任务" }
            Text(title, color = paperWhite, fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
            Text(subtitle, color = mutedWhite, fontSize = 11.sp, textAlign = TextAlign.Center, lineHeight = 16.5.sp)
        }
        (resultExportStatus.value ?: exportPresentation)?.let { status ->
            SingleExportStatusOverlay(status) {
                // Dismissing clears only the local export flag and status. When exportPresentation
                // is non-null, the overlay stays, because that value comes from the caller.
                resultExporting.value = false
                resultExportStatus.value = null
            }
        }
    }
}
