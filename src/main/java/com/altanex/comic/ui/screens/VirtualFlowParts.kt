/*
 * The pieces VirtualFlowScreens lays out for the offline demo: the generation result's task card,
 * thumbnails, description and retry action; the history header, empty state and task rows; the
 * notice category and notice rows; the credit ledger's rows; and the small back icon. Each reads
 * only what it is passed, and clicks go back through callbacks.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.VirtualEntry
import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.VirtualTask
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.components.SingleExportStatus
import com.altanex.comic.ui.components.SingleExportStatusOverlay
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import java.time.Instant

/** The few icons the demo's own screens draw, by name. */
object VAltanexIcon {
    val ArrowBack: ImageVector get() = Icons.AutoMirrored.Outlined.ArrowBack
    val Close: ImageVector get() = Icons.Outlined.Close
}

@Composable
fun VIcon(icon: ImageVector, contentDescription: String?, tint: Color, modifier: Modifier = Modifier) {
    Icon(icon, contentDescription, modifier, tint = tint)
}

@Composable
internal fun GenerationEmptyState() {
    Column(Modifier.fillMaxWidth().padding(vertical = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("未找到该生成任务", color = PaperWhite, fontSize = 15.sp)
        Spacer(Modifier.height(8.dp))
        Text("任务可能已被删除，可在生成记录中查看其他任务", color = MutedWhite, fontSize = 12.sp)
    }
}

/**
 * The task's frame: the selected output with play, fullscreen and index controls once the task is
 * done, otherwise its progress or failure text. The frame's ratio comes from the spec (kept in
 * 0.45..2.5), and is 9:16 while processing or failed. While an export reports a status, the
 * status covers the frame and the controls are off; confirming it calls onExportDismiss.
 */
@Composable
internal fun GenerationTaskCard(
    task: VirtualTask,
    selected: LocalAsset?,
    templateSingle: Boolean,
    outputs: List<LocalAsset>,
    now: Long,
    exportStatus: SingleExportStatus?,
    onExportDismiss: () -> Unit,
    onFullScreen: () -> Unit,
) {
    val parts = task.spec.ratio.split(":")
    val ratio = if (task.state == "处理中" || task.state == "失败") 9f / 16f
    else ((parts.getOrNull(0)?.toFloatOrNull() ?: 1f) / (parts.getOrNull(1)?.toFloatOrNull()?.takeIf { it > 0f } ?: 1f)).coerceIn(0.45f, 2.5f)
    val exporting = exportStatus != null
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        val frameShape = RoundedCornerShape(10.dp)
        Box(
            Modifier
                .fillMaxWidth(if (ratio < 0.7f) 0.64f else 0.97f)
                .aspectRatio(ratio)
                .clip(frameShape)
                .background(Color(0xFF141420))
                .designInsetGlassEdge()
                .border(0.5.dp, Color.White.copy(alpha = 0.28f), frameShape)
                .testTag("virtual-task-card"),
            contentAlignment = Alignment.Center,
        ) {
            if (selected != null && task.state == "已完成") {
                AssetPreview(selected, Modifier.fillMaxSize(), ContentScale.Fit, Color.Transparent)
                if (selected.video && !exporting) IconButton(onFullScreen, Modifier.size(48.dp)) {
                    Icon(Icons.Outlined.PlayArrow, null, tint = PaperWhite)
                }
                if (!templateSingle) Box(Modifier.align(Alignment.BottomStart).padding(8.dp).background(Color.Black.copy(0.5f), CircleShape).padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Text("${outputs.indexOf(selected) + 1}/${outputs.size}", color = PaperWhite, fontSize = 12.sp)
                }
                IconButton(onFullScreen, Modifier.align(Alignment.BottomEnd).size(48.dp), enabled = !exporting) {
                    Icon(Icons.Outlined.OpenInFull, null, tint = PaperWhite)
                }
            } else {
                Column(
                    Modifier.offset(y = (-20).dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (task.state == "处理中") {
                        CreationLoadingIndicator()
                        // The demo fills up over 4 seconds and shows at most 99%.
                        val percent = (((now - task.started) / 4_000f).coerceIn(0f, 0.99f) * 100).toInt()
                        Text("${if (task.spec.mode.isVideo) "视频" else "图片"}生成中$percent%…", color = PaperWhite, fontSize = 15.sp)
                        Text("正在演示生成流程，请稍候", color = MutedWhite, fontSize = 12.sp)
                    } else {
                        Text(if (task.state == "失败") "生成失败" else "结果已删除", color = if (task.state == "失败") Coral else MutedWhite, fontSize = 16.sp)
                        if (task.state == "失败") Text("已退回 ${task.spec.cost} 虚拟算力", color = MutedWhite, fontSize = 12.sp)
                    }
                }
            }
            exportStatus?.let { SingleExportStatusOverlay(it, onExportDismiss) }
        }
    }
}

/**
 * A row of the task's outputs; the selected one is outlined. Tapping one reports its index, and
 * each carries a save and a delete action.
 */
@Composable
internal fun GenerationThumbnails(
    assets: List<LocalAsset>,
    selected: LocalAsset?,
    onSelect: (Int) -> Unit,
    onExport: () -> Unit,
    onDelete: (LocalAsset) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(assets.size) { index ->
            val asset = assets[index]
            Box(
                Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(if (asset.id == selected?.id) 1.5.dp else 0.5.dp, if (asset.id == selected?.id) Cyan else Color.White.copy(0.28f), RoundedCornerShape(8.dp))
                    .clickable { onSelect(index) },
            ) {
                AssetPreview(asset, Modifier.fillMaxSize())
                Row(Modifier.align(Alignment.BottomEnd)) {
                    Icon(Icons.Outlined.FileDownload, "保存", Modifier.size(22.dp).clickable { onSelect(index); onExport() }.padding(3.dp), tint = PaperWhite)
                    Icon(Icons.Outlined.Close, "删除", Modifier.size(22.dp).clickable { onDelete(asset) }.padding(3.dp), tint = PaperWhite)
                }
            }
        }
    }
}

/**
 * The task's prompt (a blank prompt reads "按参考图生成") with its cost summary, expandable, and a
 * line saying no real model runs.
 */
@Composable
internal fun GenerationProgress(task: VirtualTask, expanded: Boolean, onToggle: () -> Unit) {
    val summary = when {
        task.spec.mode == CreationMode.STYLE_REDRAW -> "图片3.0、${task.spec.count}张"
        task.spec.mode.isVideo -> "视频3.0、${task.spec.quality}、${task.spec.duration}s、${task.spec.ratio}、${task.spec.count}条"
        else -> "图片3.0、${task.spec.quality}、${task.spec.ratio}、${task.spec.count}张"
    }
    Column {
        CreationResultDescription(
            prompt = task.spec.prompt.ifBlank { "按参考图生成" },
            isVideo = task.spec.mode.isVideo,
            summary = summary,
            expanded = expanded,
            onExpandedChange = { onToggle() },
        )
        Spacer(Modifier.height(8.dp))
        Text("虚拟 AI · 示例素材 · 不调用真实模型", color = MutedWhite, fontSize = 10.sp)
    }
}

/** Retries a failed task with its spec; enabled only while the credits cover its cost. */
@Composable
internal fun GenerationFailureActions(session: VirtualSession, task: VirtualTask, onRetry: (GenerationSpec) -> Unit) {
    ProActionButton("重试生成", { onRetry(task.spec) }, enabled = session.credits >= task.spec.cost)
}

@Composable
internal fun HistoryHeader(onBack: () -> Unit) {
    DetailTopBar(title = "生成记录", onBack = onBack)
}

@Composable
internal fun HistoryEmptyState() {
    Text("暂无生成记录", Modifier.fillMaxWidth().padding(vertical = 60.dp), color = MutedWhite, fontSize = 13.sp)
}

/** One task: its prompt (or mode label), state, count and cost, and start time; tapping opens it. */
@Composable
internal fun HistoryTaskRow(task: VirtualTask, onTask: (String) -> Unit) {
    ProCard(onClick = { onTask(task.id) }) {
        Text(task.spec.prompt.ifBlank { task.spec.mode.label }, color = PaperWhite, maxLines = 2)
        Text("${task.state} · ${task.spec.count}个 · ${task.spec.cost}虚拟算力", color = Cyan)
        Text(formatVirtualTime(task.started), color = MutedWhite)
    }
}

/** One category with its newest notice's title and time, and an unread dot when any is unread. */
@Composable
internal fun NoticeCategoryRow(category: String, visible: List<VirtualNotice>, onSelect: (String) -> Unit) {
    val notices = visible.filter { noticeCategory(it) == category }.sortedByDescending { it.time }
    NoticeCategoryCard(
        category,
        notices.firstOrNull()?.title ?: "暂无消息",
        notices.firstOrNull()?.let { noticeTime(it.time) } ?: "",
        notices.any { !it.read },
    ) { onSelect(category) }
}

/**
 * One notice of the open category. Interaction notices use the interaction card; the others the
 * content card with an unread marker. Opening marks the notice read before onClick runs, and both
 * cards can delete it.
 */
@Composable
internal fun NoticeRow(notice: VirtualNotice, session: VirtualSession, category: String, onClick: () -> Unit) {
    val delete = remember(session, notice) { VirtualNoticeDeleteFirst(session, notice) }
    if (category == "互动通知") {
        NoticeInteractionCard(notice.title, notice.body, noticeTime(notice.time), delete, { session.markRead(notice.id); onClick() })
    } else {
        NoticeContentCard(category, notice.title, notice.body, com.altanex.comic.model.noticeTimeLabel(Instant.ofEpochMilli(notice.time)), !notice.read, delete) {
            session.markRead(notice.id)
            onClick()
        }
    }
}

@Composable
internal fun LazyItemScope.CreditHeader(onBack: () -> Unit, onRecharge: () -> Unit) {
    with(VirtualCreditTopBarItem(onBack, onRecharge)) { invoke() }
}

@Composable
internal fun CreditEmptyState() {
    Text("暂无算力记录", Modifier.fillMaxWidth().padding(vertical = 40.dp), color = MutedWhite, fontSize = 13.sp)
}

/** One ledger entry: its title and time, and the signed amount (income in cyan). */
@Composable
internal fun CreditEntryRow(entry: VirtualEntry) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(entry.title, color = PaperWhite, fontSize = 14.sp)
            Text(formatVirtualTime(entry.time), color = MutedWhite, fontSize = 11.sp)
        }
        Text(if (entry.amount > 0) "+${entry.amount}" else entry.amount.toString(), color = if (entry.amount > 0) Cyan else PaperWhite, fontSize = 15.sp)
    }
}

@Composable
internal fun LazyItemScope.CreditBalanceRow(balance: Int) {
    with(VirtualCreditCreditsItem(balance)) { invoke() }
}

@Composable
internal fun CreditDetailRow(showDetail: Boolean, onToggle: () -> Unit) {
    TextButton(onClick = onToggle) { Text(if (showDetail) "收起筛选" else "筛选明细") }
}

@Composable
internal fun CreditFilterRow(filter: String, onFilter: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("全部", "收入", "支出").forEach { label -> com.altanex.comic.ui.components.InkPill(label, filter == label) { onFilter(label) } }
    }
}

/** Ways to earn more credits: membership and the task center. */
@Composable
internal fun CreditShortcutRow(onMembership: () -> Unit, onTasks: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onMembership) { Text("开通会员") }
        TextButton(onClick = onTasks) { Text("做任务领算力") }
    }
}
