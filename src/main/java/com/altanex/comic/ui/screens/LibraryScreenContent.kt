/*
 * The creation library page: the account's unfinished generation tasks, its cloud media and the
 * local works, in one grid with the 全部 / 图片 / 视频 / 收藏夹 filters. A tap opens a task, a cloud
 * item's detail (LibraryCloudMediaActions) or a local work; management mode selects tiles and
 * favours, exports or deletes them. The cloud trash with the storage usage card opens from the
 * header. LibraryScreen rebuilds this content whenever the server, account or read-cache epoch
 * changes.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CloudMediaIdentity
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.components.ExportAssetsDialog
import com.altanex.comic.ui.components.InkPill
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import org.json.JSONObject
import java.util.Locale

/** The library filters, in the order the header shows them. */
internal val libraryTabs = listOf("全部", "图片", "视频", "收藏夹")

/**
 * Merges tasks, cloud rows and local works into library tiles, newest first: unfinished tasks
 * (finished ones appear as their media), every cloud row with its local copy if one was saved, and
 * the local works that are no cloud copy. [tab] filters by kind or favourite.
 */
internal fun libraryItems(
    tasks: List<JSONObject>,
    media: List<JSONObject>,
    localAssets: List<LocalAsset>,
    localByMedia: Map<String, List<LocalAsset>>,
    tab: String,
): List<CreationLibraryItem> {
    val items = tasks.filter { it.optString("state") != "SUCCEEDED" }.map { CreationLibraryItem("task:${it.getString("id")}", task = it) } +
        media.map { row ->
            val id = row.getString("id")
            CreationLibraryItem("cloud:$id", local = localByMedia[id]?.firstOrNull(), cloud = row)
        } +
        localAssets.filter { !CloudMediaIdentity.isCloud(it.taskId) }.map { CreationLibraryItem("local:${it.id}", local = it) }
    return items.filter { item ->
        when (tab) {
            "图片" -> item.task == null && !item.video
            "视频" -> item.task == null && item.video
            "收藏夹" -> item.local?.favorite == true || AssetFavorites.isFavorite(item.cloud)
            else -> true
        }
    }.sortedByDescending { it.createdAt }
}

/** A byte count as B, KB, MB or GB with one decimal above bytes, e.g. 1536 -> "1.5 KB". */
internal fun formatBytes(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB", "TB")
    var value = bytes / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return String.format(Locale.ROOT, "%.1f %s", value, units[unit])
}

/**
 * The library page.
 *
 * @param onOpenWork opens a local work by id.
 * @param onManageWork opens the management page of a local work by id.
 * @param onManagingChange reports management mode, so the parent can hide its bottom bar.
 * @param refreshRequested reloads the loaded pages when it turns true.
 * @param onBack shows a back arrow when the library is a page of its own; null on the tab.
 * @param onOpenTask opens a generation task by id.
 * @param onOpenMedia accepted for LibraryScreen's call; the detail opens in place here.
 * @param onCreate starts a creation from the empty library.
 * @param onPublish publishes a cloud item's local copy by its local id.
 * @param onGenerate opens the creation page with a cloud item's generation spec.
 * @param onReuse uses a cloud item's local copy by its local id.
 */
@Composable
internal fun LibraryScreenContent(
    onOpenWork: (Int) -> Unit,
    onManageWork: (Int) -> Unit,
    onManagingChange: (Boolean) -> Unit,
    refreshRequested: Boolean,
    onBack: (() -> Unit)?,
    onOpenTask: (String) -> Unit,
    onOpenMedia: (String) -> Unit,
    onCreate: () -> Unit,
    onPublish: ((Int) -> Unit)?,
    onGenerate: ((JSONObject) -> Unit)?,
    onReuse: ((Int) -> Unit)?,
) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val workspace = LocalWorkspace.get(context)
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val ownerKey = libraryOwnerKey(server)
    val taskPager = rememberServerPagedRows(server, "/api/client/tasks", pageSize = 30)
    val mediaPager = rememberServerPagedRows(server, "/api/client/media", pageSize = 30)
    val tab = remember { mutableStateOf(libraryTabs.first()) }
    val managing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptyList<String>()) }
    val selectedCloudJson = remember { mutableStateOf<JSONObject?>(null) }
    val actionBusy = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleteMessage = remember { mutableStateOf("") }
    val showTrash = remember { mutableStateOf(false) }
    val exportIds = remember { mutableStateOf(emptyList<Int>()) }
    val cloudExports = remember { mutableStateOf(emptyList<LocalAsset>()) }
    val reviewDownloadsAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    val temporaryFiles = remember { mutableSetOf<String>() }
    val resumeRevision = rememberServerResumeRevision()
    DisposableEffect(Unit) { onDispose { clearDownloads(temporaryFiles, context) } }
    LaunchedEffect(refreshRequested) {
        if (refreshRequested && server.loggedIn) {
            taskPager.refreshLoaded()
            mediaPager.refreshLoaded()
        }
    }
    fun setManaging(value: Boolean) {
        managing.value = value
        if (!value) selected.value = emptyList()
        onManagingChange(value)
    }

    val accountId = server.profile?.optString("id").orEmpty()
    val mine = workspace.assets.filter { it.mine && !it.deleted }
    val localByMedia = mine.filter { CloudMediaIdentity.isCloud(it.taskId) }
        .groupBy { CloudMediaIdentity.mediaId(it.taskId, server.baseUrl, accountId) }
        .filterKeys { it.isNotBlank() }
    val items = libraryItems(taskPager.rows, mediaPager.rows, mine, localByMedia, tab.value)
    val targets = items.filter { it.key in selected.value }

    val cloud = selectedCloudJson.value
    if (cloud != null) {
        LibraryCloudMediaActions(
            row = cloud,
            onDismiss = { selectedCloudJson.value = null },
            onChanged = { mediaPager.refreshLoaded() },
            onLocalResult = { },
            workspace = workspace,
            onUse = onPublish,
            onGenerate = onGenerate,
            onReuse = onReuse,
            stageExport = true,
        )
        return
    }
    if (showTrash.value) {
        BackHandler { showTrash.value = false }
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                ServerTrashScreen(
                    onBack = {
                        showTrash.value = false
                        mediaPager.refreshLoaded()
                    },
                    onLogin = { showTrash.value = false },
                )
            }
            ServerStorageUsageCard()
        }
        return
    }
    BackHandler(enabled = managing.value) { setManaging(false) }

    Box(Modifier.fillMaxSize().testTag("library-page")) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (onBack != null) TextButton(onClick = onBack) { Text("返回", color = PaperWhite) }
                Text("创作库", color = PaperWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                if (!managing.value) {
                    TextButton(onClick = { showTrash.value = true }, modifier = Modifier.testTag("library-trash")) { Text("回收站", color = MutedWhite) }
                }
                TextButton(
                    onClick = { setManaging(!managing.value) },
                    enabled = !actionBusy.value,
                    modifier = Modifier.testTag("library-manage"),
                ) { Text(if (managing.value) "完成" else "管理", color = Cyan) }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                libraryTabs.forEach { label -> InkPill(label, tab.value == label) { tab.value = label } }
            }
            if (!server.loggedIn) {
                Text("登录后查看云端作品与生成任务", Modifier.padding(12.dp), color = MutedWhite)
            }
            listOf(taskPager.error, mediaPager.error).firstOrNull { it.isNotBlank() }?.let { error ->
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(error, color = Coral, fontSize = 12.sp)
                    TextButton(onClick = { taskPager.retry(); mediaPager.retry() }) { Text("重试") }
                }
            }
            if (deleteMessage.value.isNotBlank()) {
                Text(deleteMessage.value, Modifier.padding(horizontal = 12.dp), color = Coral, fontSize = 12.sp)
            }
            if (items.isEmpty() && !taskPager.busy && !mediaPager.busy) {
                Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(if (tab.value == "收藏夹") "还没有收藏的作品" else "还没有作品", color = MutedWhite)
                    Spacer(Modifier.padding(6.dp))
                    ProActionButton("去创作", onCreate)
                }
            }
            val cell = LibraryGridItemContent(
                items,
                selectedCloudJson,
                onManageWork,
                managing,
                selected,
                { task: JSONObject -> onOpenTask(task.getString("id")) },
                { asset: LocalAsset -> onOpenWork(asset.id) },
                actionBusy,
                resumeRevision,
                tab,
            )
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("library-grid"),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(items.size, key = { items[it].key }) { index -> with(cell) { invoke(index) } }
                if (mediaPager.hasMore || taskPager.hasMore) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        TextButton(onClick = { mediaPager.more(); taskPager.more() }) { Text("加载更多") }
                    }
                }
            }
            if (managing.value) {
                Row(
                    Modifier.fillMaxWidth().padding(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("已选 ${targets.size} 项", color = MutedWhite, modifier = Modifier.weight(1f))
                    val enabled = targets.isNotEmpty() && !actionBusy.value
                    TextButton(
                        onClick = {
                            runAction(scope, actionBusy, snackbar, ownerKey, server, "收藏失败，请重试") {
                                addSelectedFavorites(targets.filter { it.task == null }, mediaPager, scope, server, workspace, ownerKey, selected, snackbar)
                            }
                        },
                        enabled = enabled,
                        modifier = Modifier.testTag("library-favorite-selected"),
                    ) { Text("收藏") }
                    TextButton(
                        onClick = {
                            downloadLibraryItems(targets.filter { it.task == null }, exportIds, server, ownerKey, reviewDownloadsAction, context, temporaryFiles, cloudExports, scope, actionBusy, snackbar)
                        },
                        enabled = enabled && targets.any { it.task == null },
                        modifier = Modifier.testTag("library-export-selected"),
                    ) { Text("导出") }
                    TextButton(
                        onClick = {
                            deleteMessage.value = ""
                            confirmDelete.value = true
                        },
                        enabled = enabled,
                        modifier = Modifier.testTag("library-delete-selected"),
                    ) { Text("删除", color = Coral) }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    if (confirmDelete.value) {
        LanhuConfirmDialog(
            title = "删除所选的 ${targets.size} 项？",
            body = "云端素材移到回收站，本机作品直接删除，未完成的任务不能删除。",
            confirmLabel = "删除",
            onDismiss = { confirmDelete.value = false },
            onConfirm = {
                confirmDelete.value = false
                runAction(scope, actionBusy, snackbar, ownerKey, server, "删除未成功，请重试") {
                    deleteLibraryItems(targets, mediaPager, taskPager, workspace, scope, server, localByMedia, ownerKey, selected, deleteMessage, snackbar)
                }
            },
        )
    }
    reviewDownloadsAction.value?.let { action ->
        LanhuConfirmDialog(
            title = "导出素材",
            body = "导出原文件前需要通过内容审核。继续将素材送审后导出。",
            confirmLabel = "送审并继续",
            onDismiss = { reviewDownloadsAction.value = null },
            onConfirm = { runReviewAction(action, reviewDownloadsAction) },
        )
    }
    if (exportIds.value.isNotEmpty()) {
        val assets = workspace.assets.filter { it.id in exportIds.value }
        ExportAssetsDialog(assets, onDismiss = { exportIds.value = emptyList() })
    }
    if (cloudExports.value.isNotEmpty()) {
        ExportAssetsDialog(
            cloudExports.value,
            onDismiss = {
                cloudExports.value = emptyList()
                clearDownloads(temporaryFiles, context)
            },
        )
    }
}

/**
 * A cloud item's generation parameters in one line: model name (from [modelNames] by
 * provider:model, else the model key), quality, then duration, ratio and count for videos or
 * ratio and count for images; blank parts are left out.
 */
internal fun libraryGenerationSummary(spec: GenerationSpec, modelNames: Map<String, String>): String {
    val modelName = modelNames["${spec.provider}:${spec.model}"] ?: spec.model
    val parts = listOf(modelName, spec.quality) +
        if (spec.mode.isVideo) listOf("${spec.duration}s", spec.ratio, "${spec.count}条") else listOf(spec.ratio, "${spec.count}张")
    return parts.filter { it.isNotBlank() }.joinToString("、")
}
