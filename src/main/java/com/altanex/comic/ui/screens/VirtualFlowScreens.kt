/*
 * Renders screens backed by a shared VirtualSession and LocalWorkspace: a generation-result view
 * for one task, plus task history, a notice center and a credit ledger. The result screen polls
 * the session on a timer. From the current task it derives the visible assets and selection, and
 * it layers dialogs over a content column that blurs while a full-screen dialog is open. The list
 * screens read session collections directly and filter them with local UI state. Private helpers
 * at the end format timestamps and sort notices into categories by keywords in their titles.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FolderOpen
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ExportAssetsDialog
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.SingleExportStatus
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.PaperWhite
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Session and workspace fall back to their context-wide instances when not passed. Callbacks that
 * are null fall back to onBack, or swap the label and action they would have driven.
 */
@Composable
fun VirtualGenerationScreen(taskId: String, onBack: () -> Unit, onOpenResult: (Int) -> Unit, onRetry: (GenerationSpec) -> Unit, onLibrary: () -> Unit, onEditSpec: ((GenerationSpec) -> Unit)? = null, onContinue: (() -> Unit)? = null, onPublish: ((Int) -> Unit)? = null, onDownload: ((Int) -> Unit)? = null, session: VirtualSession? = null, workspace: LocalWorkspace? = null) {
    val context = LocalContext.current
    // Keyed on the parameter, so the fallback lookup runs once per passed instance rather than on
    // every recomposition.
    val actualSession = remember(session) { session ?: VirtualSession.get(context) }
    val actualWorkspace = remember(workspace) { workspace ?: LocalWorkspace.get(context) }
    // Rewritten by the poll loop, so the task card's time-based display recomposes every tick even
    // when the task itself has not changed.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var expanded by remember { mutableStateOf(false) }
    var showInfo by remember { mutableStateOf(false) }
    // Keyed on taskId, so opening another task starts again at its first output.
    var selectedIndex by remember(taskId) { mutableIntStateOf(0) }
    var showExport by remember { mutableStateOf(false) }
    var exportStatus by remember { mutableStateOf<SingleExportStatus?>(null) }
    var showViewer by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<LocalAsset?>(null) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Polls the simulated task progress every 200 ms while this task is shown.
    LaunchedEffect(taskId) {
        // LaunchedEffect cancels this loop when taskId changes or the screen leaves composition.
        // The delay is the suspension point where that cancellation takes effect.
        while (true) { now = System.currentTimeMillis(); actualSession.refresh(actualWorkspace); delay(200) }
    }
    // Null when the id is not in the session. The list then shows only the empty state, and the
    // bottom bar is not drawn.
    val task = actualSession.tasks.firstOrNull { it.id == taskId }
    // Outputs hold asset ids, and deleted or missing ones are dropped, so indices here need not
    // match outputs. For example, outputs [5,6,7] with 6 deleted gives assets [5,7], and
    // selectedIndex 1 picks 7.
    val assets = task?.outputs.orEmpty().mapNotNull { assetId -> actualWorkspace.assets.firstOrNull { it.id == assetId && !it.deleted } }
    // Falls back to the first asset when the index runs past the list, as after a deletion shrinks
    // it. It is null only when no asset survives.
    val genericAsset = assets.getOrNull(selectedIndex) ?: assets.firstOrNull()
    // A template result with a single output hides the thumbnail strip.
    val singleTemplateResult = !task?.spec?.templateTitle.isNullOrBlank() && assets.size == 1
    // Only this exact state string counts as processing; every other state, or a missing task,
    // does not.
    val processing = task?.state == "处理中"
    // The export dialog counts only until it reports a status. After that, the status is shown
    // inside the task card instead, and the blur lifts.
    val fullscreenOverlay = showInfo || deleteTarget != null || error.isNotBlank() || (showExport && exportStatus == null)
    // Enabled only while processing, when back opens the info dialog instead of leaving. Otherwise
    // the default back behaviour applies.
    BackHandler(processing) { showInfo = true }
    Column(Modifier.fillMaxSize().blur(if (fullscreenOverlay) 10.dp else 0.dp)) {
        Box(Modifier.fillMaxWidth().height(44.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            IconButton({ if (processing) showInfo = true else onBack() }, Modifier.align(Alignment.CenterStart).size(32.dp)) {
                VIcon(VAltanexIcon.ArrowBack, "返回", PaperWhite, Modifier.size(24.dp))
            }
            Text("生成结果", color = PaperWhite, fontSize = 16.sp)
            // Without an onDownload callback, the file is saved in a coroutine. Its returned
            // string is stored in error, and a non-blank value opens the alert at the bottom.
            genericAsset?.let { asset ->
                IconButton({ if (onDownload != null) onDownload(asset.id) else scope.launch { error = saveAssetToDevice(context, asset) } }, Modifier.align(Alignment.CenterEnd).size(35.dp)) { Icon(Icons.Outlined.Download, contentDescription = "保存", tint = PaperWhite, modifier = Modifier.size(18.dp)) }
            }
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp, 7.dp, 12.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (task == null) {
                item { GenerationEmptyState() }
            } else {
                item { GenerationTaskCard(task, genericAsset, singleTemplateResult, assets, now, exportStatus, { showExport = false; exportStatus = null }, { showViewer = true }) }
                // The thumbnail callback stores the tapped index, which drives genericAsset and
                // the fullscreen viewer's start position.
                if (assets.isNotEmpty() && !singleTemplateResult) item { GenerationThumbnails(assets, genericAsset, { selectedIndex = it }, { showExport = true }, { deleteTarget = it }) }
                item { GenerationProgress(task, expanded) { expanded = !expanded } }
                // Retry actions appear only for the failed state string.
                if (task.state == "失败") item { GenerationFailureActions(actualSession, task, onRetry) }
            }
        }
        // With no surviving asset, whether the task is still processing, failed or had everything
        // deleted, the bar offers navigation tiles. Otherwise it offers actions on the selected
        // asset.
        if (task != null) Row(Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.65f)).padding(12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (genericAsset == null) {
                GenerationBottomTile("重新编辑", Icons.Outlined.Edit, Modifier.weight(1f)) { if (onEditSpec != null) onEditSpec(task.spec) else onBack() }
                GenerationBottomTile("继续创作", Icons.Outlined.Add, Modifier.weight(1f)) { if (onContinue != null) onContinue() else onBack() }
                GenerationBottomTile("我的资产", Icons.Outlined.FolderOpen, Modifier.weight(1f), onLibrary)
            } else {
                // Toggles the favourite flag for just this asset. The label and cyan tint read the
                // same flag, so they flip together on the next recomposition.
                CreationResultCircleAction(if (genericAsset.favorite) "取消收藏" else "收藏", Icons.Outlined.StarBorder, tint = if (genericAsset.favorite) Cyan else PaperWhite) { actualWorkspace.favorite(setOf(genericAsset.id), !genericAsset.favorite) }
                CreationResultCircleAction("下载结果", Icons.Outlined.Download) { showExport = true }
                CreationResultCircleAction("重新编辑", Icons.Outlined.Edit) { if (onEditSpec != null) onEditSpec(task.spec) else onBack() }
                // When onPublish is given, the button publishes; without it, the button opens the
                // result.
                ProActionButton(if (onPublish != null) "发布作品" else "查看作品", { if (onPublish != null) onPublish(genericAsset.id) else onOpenResult(genericAsset.id) }, Modifier.weight(1f).height(40.dp), icon = if (onPublish != null) SocialSendIcon else null)
            }
        }
    }
    // Closing clears exportStatus as well, so the next export starts with no status and the blur
    // rule applies again.
    if (showExport && genericAsset != null) ExportAssetsDialog(listOf(genericAsset), { exportStatus = it }) { showExport = false; exportStatus = null }
    if (showViewer) CreationFullscreenViewer(assets, selectedIndex) { showViewer = false }
    // Resetting the index after deletion keeps the selection in range, because the deleted asset
    // drops out of assets on the next pass.
    deleteTarget?.let { asset -> CreationDeleteConfirmation(asset.video, { deleteTarget = null }, { actualWorkspace.delete(setOf(asset.id)); deleteTarget = null; selectedIndex = 0 }) }
    // The second action both closes the dialog and leaves the screen, while generation keeps
    // going.
    if (showInfo) CreationInfoDialog("作品仍在继续生成，可在个人主页查看。\n当前为本地演示，不调用真实模型。", { showInfo = false }, { showInfo = false; onBack() })
    // Both dismiss paths clear error, which hides the alert and removes its share of the blur.
    if (error.isNotBlank()) AlertDialog({ error = "" }, { TextButton({ error = "" }) { Text("确定") } }, title = { Text("提示") }, text = { Text(error) })
}

@Composable
private fun GenerationBottomTile(label: String, icon: ImageVector, modifier: Modifier, onClick: () -> Unit) {
    Column(
        modifier.height(85.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFF141417)).designInsetGlassEdge().border(0.5.dp, Color.White.copy(0.28f), RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The glyph is chosen by matching the label text, so any label other than the first two
        // gets the library glyph.
        LanhuGlyph(when (label) { "重新编辑" -> "edit"; "继续创作" -> "continue"; else -> "library" }, PaperWhite, Modifier.size(25.dp))
        Spacer(Modifier.height(9.dp))
        Text(label, color = PaperWhite, fontSize = 13.sp)
    }
}

/**
 * Tasks are listed in the reverse of session order and keyed by id. Compose rejects duplicate keys
 * in one list, so task ids must be unique.
 */
@Composable
fun VirtualHistoryScreen(onBack: () -> Unit, onOpenWork: (Int) -> Unit, onTask: (String) -> Unit) {
    val session = VirtualSession.get(LocalContext.current)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { item { HistoryHeader(onBack) }; if (session.tasks.isEmpty()) item { HistoryEmptyState() }; items(session.tasks.reversed(), key = { it.id }) { HistoryTaskRow(it, onTask) } }
}

@Composable
fun VirtualNotificationsScreen(onBack: () -> Unit, onOpenNotice: (Int) -> Unit) {
    val session = VirtualSession.get(LocalContext.current)
    var selected by remember { mutableStateOf<VirtualNotice?>(null) }
    // Saveable, so the open category survives configuration changes. An empty string means the
    // top-level category list.
    var selectedCategory by rememberSaveable { mutableStateOf("") }
    // At top level, nothing is filtered out, and each category row receives every notice to
    // compute its own content.
    val visible = session.notices.filter { selectedCategory.isBlank() || noticeCategory(it) == selectedCategory }
    // A selected notice replaces the whole screen with its detail. The heading is recharge for
    // that category, version update when the title contains that word, and generic otherwise.
    if (selected != null) NoticeDetailContent(if (noticeCategory(requireNotNull(selected)) == "充值通知") "充值详情" else if (requireNotNull(selected).title.contains("版本")) "版本更新详情" else "通知详情", requireNotNull(selected).title, noticeTime(requireNotNull(selected).time), requireNotNull(selected).body) { selected = null } else Column(Modifier.fillMaxSize()) {
        // Inside a category, back returns to the category list. Mark-all-read is offered only at
        // top level.
        NoticeTopBar(if (selectedCategory.isBlank()) "消息中心" else selectedCategory, { if (selectedCategory.isBlank()) onBack() else selectedCategory = "" }, if (selectedCategory.isBlank()) "一键已读" else null) { session.markAllRead() }
        // Within a category, notices are shown newest first by their time field, keyed by id.
        if (visible.isEmpty()) NoticeEmptyState(Modifier.fillMaxWidth().weight(1f)) else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { if (selectedCategory.isBlank()) items(listOf("系统通知", "创作结果通知", "充值通知", "互动通知")) { NoticeCategoryRow(it, visible) { selectedCategory = it } } else items(visible.sortedByDescending { it.time }, key = { it.id }) { NoticeRow(it, session, selectedCategory) { selected = it } } }
    }
}

@Composable
fun VirtualCreditScreen(balance: Int, onBack: () -> Unit, onMembership: () -> Unit, onTasks: () -> Unit, onRecharge: () -> Unit) {
    val session = VirtualSession.get(LocalContext.current)
    var filter by remember { mutableStateOf("全部") }
    // The detail toggle is saveable while filter is only remembered, so a configuration change
    // keeps the section open but resets the filter to all.
    var showDetail by rememberSaveable { mutableStateOf(false) }
    // "收入" keeps positive amounts and any other filter keeps negative ones, so an entry of 0
    // appears only under "全部".
    val rows = session.ledger.filter { filter == "全部" || if (filter == "收入") it.amount > 0 else it.amount < 0 }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { CreditHeader(onBack, onRecharge) }
        if (rows.isEmpty()) item { CreditEmptyState() }
        items(rows, key = { it.id }) { CreditEntryRow(it) }
        item { CreditBalanceRow(balance) }
        item { CreditDetailRow(showDetail) { showDetail = !showDetail } }
        if (showDetail) { item { CreditFilterRow(filter) { filter = it } }; item { CreditShortcutRow(onMembership, onTasks) } }
    }
}

/**
 * A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. It formats
 * in the device's default time zone.
 */
internal fun formatVirtualTime(time: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(time))
internal fun noticeTime(time: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(time))
/**
 * Checks run in order and the first match wins, so a title containing both "会员" and "生成" is
 * classed as "充值通知". A title matching nothing falls to "系统通知".
 */
internal fun noticeCategory(notice: VirtualNotice): String = when {
    listOf("支付", "充值", "会员").any { notice.title.contains(it) } -> "充值通知"
    listOf("生成", "发布", "审核").any { notice.title.contains(it) } -> "创作结果通知"
    listOf("点赞", "评论", "收藏", "关注").any { notice.title.contains(it) } -> "互动通知"
    else -> "系统通知"
}
