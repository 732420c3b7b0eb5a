/*
 * Draws one generation task as a framed preview card inside a lazy list. It first works out the
 * frame's aspect ratio from the task's spec ratio and state. Then it shows either the selected
 * output with play, fullscreen and index controls, or a progress, failure or deleted message. The
 * caller owns the exporting, fullScreen and exportStatus states; this item only reads or sets
 * them. The caller must advance now for the progress text to change.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.VirtualTask
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.SingleExportStatus
import com.altanex.comic.ui.components.SingleExportStatusOverlay
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/** 生成任务预览项: 占位框比例取自规格比例(限制在 0.45..2.5, 处理中/失败时固定 9:16);
 *  完成态显示结果预览与全屏按钮, 其余状态显示进度或失败/删除提示. */
@Composable
fun LazyItemScope.VirtualGenerationItem(
    task: VirtualTask,
    selected: LocalAsset?,
    templateSingle: Boolean,
    exporting: MutableState<Boolean>,
    fullScreen: MutableState<Boolean>,
    outputs: List<LocalAsset>,
    now: MutableLongState,
    exportStatus: MutableState<SingleExportStatus?>
) {
    // Splits a ratio such as "16:9" into its width and height parts.
    val safeRatio = task.spec.ratio.split(":")
    // For example, "16:9" gives 1.78 and "1:4" gives 0.25, which is raised to 0.45. A missing or
    // non-numeric part counts as 1, and a zero or negative height also counts as 1, so "3:0" gives
    // 3, which is lowered to 2.5.
    val ratio = if (task.state == "处理中" || task.state == "失败") 9f / 16f
    else ((safeRatio.getOrNull(0)?.toFloatOrNull() ?: 1f) / (safeRatio.getOrNull(1)?.toFloatOrNull()?.takeIf { it > 0f } ?: 1f)).coerceIn(0.45f, 2.5f)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val frameShape = RoundedCornerShape(10.dp)
        // Tall frames under 0.7 take 64% of the row width and the rest take 97%; the height then
        // follows from aspectRatio, so 9:16 at 64% is about 1.14 times the row width tall.
        Box(
            Modifier
                .fillMaxWidth(if (ratio < 0.7f) 0.64f else 0.97f)
                .aspectRatio(ratio)
                .clip(frameShape)
                .background(Color(0xFF141420))
                .designInsetGlassEdge()
                .border(0.5.dp, Color.White.copy(alpha = 0.28f), frameShape),
            contentAlignment = Alignment.Center
        ) {
            // A completed task whose selected asset is null falls to the else branch and is shown
            // as deleted.
            if (selected != null && task.state == "已完成") {
                AssetPreview(selected, Modifier.fillMaxSize(), ContentScale.Fit, Color.Transparent)
                // The play button sits at the frame centre through the Box alignment, and appears
                // only for videos while no export runs. Like the corner button, it only sets
                // fullScreen to true.
                if (selected.video && !exporting.value) IconButton(
                    { fullScreen.value = true },
                    Modifier.size(48.dp),
                    content = { Icon(Icons.Outlined.PlayArrow, null, tint = paperWhite) }
                )
                // The index badge is hidden for single-template tasks.
                if (!templateSingle) Box(Modifier.align(Alignment.BottomStart).padding(8.dp).background(Color.Black.copy(0.5f), CircleShape).padding(horizontal = 12.dp, vertical = 4.dp)) {
                    // indexOf is zero-based, hence the +1; an asset that is not in outputs shows
                    // as 0/n.
                    Text("${outputs.indexOf(selected) + 1}/${outputs.size}", color = paperWhite, fontSize = 12.sp)
                }
                // 右下角全屏按钮, 导出期间不可用.
                IconButton(
                    { fullScreen.value = true },
                    Modifier.align(Alignment.BottomEnd).size(48.dp),
                    enabled = !exporting.value,
                    content = { Icon(Icons.Outlined.OpenInFull, null, tint = paperWhite) }
                )
            } else {
                // 未完成时: 进度或失败/删除提示, 整体略微上移.
                Column(
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.offset(y = (-20).dp)
                ) {
                    // Only the processing state shows progress; all other states get a status
                    // message.
                    if (task.state == "处理中") {
                        CreationLoadingIndicator()
                        // 演示进度: 每 4 秒走满, 最多显示 99%.
                        val progressPct = (((now.longValue - task.started) / 4_000f).coerceIn(0f, 0.99f) * 100).toInt()
                        // Uses the spec's mode to label the work as video or image.
                        val kindTip = if (task.spec.mode.isVideo) "视频" else "图片"
                        // For example, 2,600 ms after task.started gives 0.65, shown as 65%. A now
                        // value earlier than started clamps to 0%.
                        Text("${kindTip}生成中${progressPct}%…", color = paperWhite, fontSize = 15.sp)
                        Text("正在演示生成流程，请稍候", color = mutedWhite, fontSize = 12.sp)
                    } else {
                        // Any state other than failed reaches this text, including a completed
                        // task with no selection.
                        Text(
                            if (task.state == "失败") "生成失败" else "结果已删除",
                            color = if (task.state == "失败") coral else mutedWhite,
                            fontSize = 16.sp
                        )
                        // 失败时提示已退回的算力.
                        if (task.state == "失败") Text(
                            "已退回 ${task.spec.cost} 虚拟算力",
                            color = mutedWhite,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // 导出状态浮层, 关闭时重置导出状态.
            exportStatus.value?.let { status ->
                SingleExportStatusOverlay(status) {
                    // The overlay is drawn last in the frame, so it covers the preview or message.
                    // Closing it clears exporting, which re-enables the play and fullscreen
                    // buttons, and clears exportStatus, which removes the overlay itself.
                    exporting.value = false
                    exportStatus.value = null
                }
            }
        }
    }
}
