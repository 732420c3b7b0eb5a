/*
 * The in-app gallery picker: a grid of the device's images and videos (read through
 * GalleryMediaRepository), an optional tab of the user's history works, a camera tile, the system
 * photo picker as a fallback, a row of chosen media and a confirm button. Choices are checked with
 * gallerySelectionError as they are made; confirm copies them into app storage and hands the
 * copies to the caller. The screen's temporary files live under one session id and are removed
 * when the picker closes or leaves composition.
 */
package com.altanex.comic.ui.screens

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.altanex.comic.integrations.activity
import com.altanex.comic.media.GalleryAccess
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaPage
import com.altanex.comic.media.GalleryMediaRepository
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.media.GallerySelection
import com.altanex.comic.media.GalleryVideoCaptureContract
import com.altanex.comic.media.gallerySelectionError
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Click handler of a grid cell's long press: previews the cell's media. */
internal typealias GalleryMediaPreviewClick = GalleryItemPreviewClick

/** Click handler of a grid cell's tap: selects or deselects the cell's media. */
internal typealias GalleryMediaToggleClick = GalleryGridToggleClick

/** Semantics of a grid cell: "选择" followed by the media name. */
internal typealias GalleryMediaSemantics = GalleryItemSelectDescription

/**
 * Shows the picker over the caller's screen. onClose leaves without a choice; onPicked receives
 * the imported copies, one per chosen item in selection order. history lists the user's own
 * works, offered on a second tab.
 */
@Composable
fun GalleryPickerScreen(
    config: GalleryPickerConfig,
    onClose: () -> Unit,
    onPicked: (List<GallerySelection>) -> Unit,
    history: List<GalleryMedia> = emptyList(),
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    val repository = remember(context) { GalleryMediaRepository(context) }
    // Kept across recreation so camera files taken before it still belong to this session.
    val sessionId = rememberSaveable { repository.newSessionId() }
    val systemConfig = remember(config) { config.forSystemMedia() }
    val busy = remember { mutableStateOf(false) }
    val notice = rememberSaveable { mutableStateOf("") }
    val active = remember { mutableStateOf(true) }
    val importJob = remember { mutableStateOf<Job?>(null) }
    val pendingCamera = rememberSaveable { mutableStateOf("") }
    val preview = remember { mutableStateOf<GalleryMedia?>(null) }
    // The selection is saved as GalleryMedia.savedValue strings so it survives recreation.
    val selectedTokens = rememberSaveable { mutableStateOf(listOf<String>()) }
    val selected = selectedTokens.value.mapNotNull(GalleryMedia::fromSaved)
    val latestHistory = rememberUpdatedState(history)
    val latestConfirm = rememberUpdatedState(onPicked)
    val latestDismiss = rememberUpdatedState(onClose)
    val access = remember { mutableStateOf(repository.access(config)) }
    val refreshKey = remember { mutableIntStateOf(0) }
    val limit = rememberSaveable { mutableIntStateOf(240) }
    val page = remember { mutableStateOf(GalleryMediaPage(emptyList(), false)) }
    val loading = remember { mutableStateOf(false) }
    val localHistoryTab = rememberSaveable { mutableStateOf(false) }
    val localAlbum = rememberSaveable { mutableStateOf("") }
    val localFilter = rememberSaveable { mutableStateOf("全部") }
    val menu = remember { mutableStateOf(false) }
    val current = GalleryPickerViewState(localHistoryTab.value, localAlbum.value, localFilter.value)

    val toggleAction = remember(config) { ToggleMediaAction(config, busy, selectedTokens, latestHistory, notice) }
    val previewAction = remember(scope) { PreviewMediaAction(scope, busy, repository, active, preview, notice) }
    val closeAction = remember { CloseAction(repository, sessionId, active, importJob, latestDismiss) }

    // Describes each returned uri, then adds the ones not chosen yet through the same rules as a
    // tap in the grid.
    fun addPicked(uris: List<Uri>) {
        if (uris.isEmpty()) return
        busy.value = true
        scope.launch {
            val described = try {
                uris.map { repository.describe(it) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (active.value) notice.value = error.message ?: "素材读取失败，请重新选择"
                emptyList()
            } finally {
                busy.value = false
            }
            if (!active.value) return@launch
            described.forEach { media ->
                if (selectedTokens.value.mapNotNull(GalleryMedia::fromSaved).none { it.selectionKey == media.selectionKey }) {
                    toggleAction(media)
                }
            }
        }
    }

    val singlePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> addPicked(listOfNotNull(uri)) }
    val multiPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(config.maxTotal.coerceAtLeast(2))) { uris -> addPicked(uris) }
    val documents = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> addPicked(uris.take(config.maxTotal)) }
    // A finished capture is added like a system pick; a cancelled one deletes its empty file.
    val onCaptured: (Boolean) -> Unit = { saved ->
        val uri = pendingCamera.value.takeIf { it.isNotBlank() }?.let(Uri::parse)
        pendingCamera.value = ""
        busy.value = false
        if (uri != null) {
            if (saved) addPicked(listOf(uri)) else repository.discardCameraUri(sessionId, uri)
        }
    }
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture(), onCaptured)
    val videoCamera = rememberLauncherForActivityResult(GalleryVideoCaptureContract(config), onCaptured)
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        access.value = repository.access(config)
        refreshKey.intValue += 1
    }
    val systemPickerAction = SystemPickerAction(systemConfig, config, singlePicker, multiPicker, documents, busy, notice)
    val launchCameraAction = LaunchCameraAction(systemConfig, repository, sessionId, videoCamera, camera, busy, pendingCamera, notice)

    // Coming back to the screen (for example from the system settings) re-reads the grant and the
    // media.
    val observer = remember {
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                access.value = repository.access(config)
                refreshKey.intValue += 1
            }
        }
    }
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(observer)
        GalleryPickerDisposable(lifecycle, observer, context, repository, sessionId, active, importJob)
    }
    LaunchedEffect(config, access.value, refreshKey.intValue, limit.intValue) {
        if (access.value == GalleryAccess.DENIED) {
            page.value = GalleryMediaPage(emptyList(), false)
            return@LaunchedEffect
        }
        loading.value = true
        try {
            page.value = repository.load(config, limit.intValue)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            notice.value = error.message ?: "相册读取失败，请重试"
        } finally {
            loading.value = false
        }
    }
    BackHandler { if (preview.value != null) preview.value = null else closeAction() }

    val historyTabVisible = config.showHistory && history.isNotEmpty()
    val shown = if (localHistoryTab.value && historyTabVisible) {
        history
    } else {
        page.value.items.filter {
            (localAlbum.value.isBlank() || it.bucketId == localAlbum.value) &&
                when (localFilter.value) {
                    "图片" -> !it.video
                    "视频" -> it.video
                    else -> true
                }
        }
    }
    val albumTitle = page.value.items.firstOrNull { it.bucketId == localAlbum.value }?.bucketName?.takeIf { localAlbum.value.isNotBlank() } ?: "全部"

    Column(Modifier.fillMaxSize().background(InkBlack).testTag("gallery-picker")) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = closeAction, enabled = !busy.value) {
                Icon(Icons.Rounded.Close, contentDescription = "关闭", tint = PaperWhite)
            }
            Box {
                TextButton(onClick = { menu.value = true }, enabled = !localHistoryTab.value) {
                    Text("$albumTitle ▾", color = PaperWhite, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                }
                DropdownMenu(expanded = menu.value, onDismissRequest = { menu.value = false }) {
                    val dropdown = GalleryPickerDropdownContent(current, {}, localHistoryTab, localAlbum, localFilter, current, config, page.value.items, systemPickerAction, page.value.hasMore, { limit.intValue += 240 }, menu, localFilter.value, localAlbum.value)
                    with(dropdown) { Content() }
                }
            }
            Box(Modifier.weight(1f))
            if (historyTabVisible) {
                listOf(false to "相册", true to "历史创作").forEach { (tab, label) ->
                    TextButton(onClick = { galleryPickerPanelUpdate(current, {}, localHistoryTab, localAlbum, localFilter, current.copy(historyTab = tab)) }) {
                        Text(label, color = if (localHistoryTab.value == tab) Cyan else MutedWhite, fontSize = 14.sp)
                    }
                }
            }
        }
        if (!localHistoryTab.value && access.value == GalleryAccess.DENIED) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("需要相册权限才能显示照片和视频", color = MutedWhite, fontSize = 13.sp)
                Row {
                    TextButton(onClick = { permissions.launch(repository.permissions(config)) }) { Text("允许访问") }
                    TextButton(onClick = systemPickerAction) { Text("系统图库") }
                }
            }
        }
        LazyVerticalGrid(
            GridCells.Fixed(4),
            Modifier.weight(1f).testTag("gallery-grid"),
            contentPadding = PaddingValues(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!localHistoryTab.value && config.cameraEnabled) {
                item(key = "camera") { with(CameraTileItem(busy.value, launchCameraAction)) { Content() } }
            }
            val cell = GalleryMediaGridItem(shown, selected, config, history, busy.value, previewAction, toggleAction, repository, refreshKey.intValue)
            items(shown.size, key = { shown[it].selectionKey }) { index -> cell(this, index) }
            if (!localHistoryTab.value && page.value.hasMore) {
                item(key = "more", span = { GridItemSpan(maxLineSpan) }) {
                    GalleryLoadMoreButton(loading.value, busy.value) { limit.intValue += 240 }.Content(this)
                }
            }
        }
        Column(Modifier.fillMaxWidth().background(Color.Black).padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (notice.value.isNotBlank()) Text(notice.value, color = Coral, fontSize = 12.sp, modifier = Modifier.testTag("gallery-notice"))
            if (selected.isNotEmpty()) {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(selected.size, key = { selected[it].selectionKey }) { index ->
                        GalleryPickerItemContent(selected, busy.value, previewAction, toggleAction, repository, refreshKey.intValue, index)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(config.selectionHint, color = MutedWhite, fontSize = 12.sp, modifier = Modifier.weight(1f))
                val confirmAction = ConfirmAction(selected, scope, busy, notice, repository, config, sessionId, latestHistory, active, selected.associate { it.uri to it.selectionKey }, latestConfirm, importJob)
                TextButton(onClick = confirmAction, enabled = selected.isNotEmpty() && !busy.value, modifier = Modifier.testTag("gallery-confirm")) {
                    Text(if (busy.value) "处理中…" else "下一步(${selected.size})", color = if (selected.isNotEmpty() && !busy.value) Cyan else MutedWhite)
                }
            }
        }
    }

    preview.value?.let { item ->
        val chosen = selected.any { it.selectionKey == item.selectionKey }
        Column(
            Modifier.fillMaxSize().background(Color.Black).clickable(enabled = false) {}.testTag("gallery-preview"),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            GalleryThumbnail(item, repository, refreshKey.intValue, Modifier.fillMaxWidth().aspectRatio(1f))
            Text(item.name, color = PaperWhite, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
            Row {
                TextButton(onClick = { preview.value = null }) { Text("返回", color = MutedWhite) }
                TextButton(onClick = { toggleAction(item); preview.value = null }, enabled = !busy.value) {
                    with(SelectionButtonLabel(chosen)) { invoke() }
                }
            }
        }
    }
}

/** Applies a new tab, album or filter to the picker's own state and reports it when it changed. */
internal fun galleryPickerPanelUpdate(
    viewState: GalleryPickerViewState,
    onViewStateChange: (GalleryPickerViewState) -> Unit,
    localHistoryTab: MutableState<Boolean>,
    localAlbum: MutableState<String>,
    localFilter: MutableState<String>,
    next: GalleryPickerViewState,
) {
    localHistoryTab.value = next.historyTab
    localAlbum.value = next.album
    localFilter.value = next.filter
    if (next != viewState) onViewStateChange(next)
}

/**
 * Selects media that is not chosen yet when the rules allow it, or shows the refusal; deselects
 * media that is chosen. Does nothing while busy.
 */
internal fun toggle(
    config: GalleryPickerConfig,
    busy: MutableState<Boolean>,
    selectedTokens: MutableState<List<String>>,
    latestHistory: State<List<GalleryMedia>>,
    notice: MutableState<String>,
    media: GalleryMedia,
) {
    if (busy.value) return
    val selected = selectedTokens.value.mapNotNull(GalleryMedia::fromSaved)
    if (selected.any { it.selectionKey == media.selectionKey }) {
        selectedTokens.value = selected.filterNot { it.selectionKey == media.selectionKey }.map(GalleryMedia::savedValue)
        notice.value = ""
        return
    }
    val error = gallerySelectionError(config, selected, media, latestHistory.value)
    if (error != null) {
        notice.value = error
        return
    }
    notice.value = ""
    selectedTokens.value = selectedTokens.value + media.savedValue()
}

/** Opens the large preview once the media proves readable; unreadable media shows a notice. */
internal fun previewMedia(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    repository: GalleryMediaRepository,
    active: MutableState<Boolean>,
    preview: MutableState<GalleryMedia?>,
    notice: MutableState<String>,
    media: GalleryMedia,
) {
    if (busy.value) return
    scope.launch {
        val readable = try {
            repository.describe(media.uri)
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
        if (!active.value) return@launch
        if (readable) preview.value = media else notice.value = "素材无法预览，请重新选择"
    }
}

/**
 * Starts the camera into a new file of this session: a video when the picker takes only videos
 * from the system, else a photo.
 */
internal fun launchCamera(
    systemConfig: GalleryPickerConfig,
    repository: GalleryMediaRepository,
    sessionId: String,
    videoCamera: ManagedActivityResultLauncher<Uri, Boolean>,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    busy: MutableState<Boolean>,
    pendingCamera: MutableState<String>,
    notice: MutableState<String>,
) {
    if (busy.value) return
    val video = !systemConfig.allowImages
    try {
        val uri = repository.createCameraUri(sessionId, video)
        pendingCamera.value = uri.toString()
        busy.value = true
        if (video) videoCamera.launch(uri) else camera.launch(uri)
    } catch (_: Exception) {
        busy.value = false
        pendingCamera.value = ""
        notice.value = "无法打开相机，请稍后重试"
    }
}

/**
 * Opens the system photo picker for the allowed kinds (one item or several by maxTotal); without a
 * photo picker, the document picker is used.
 */
internal fun systemPicker(
    systemConfig: GalleryPickerConfig,
    config: GalleryPickerConfig,
    singlePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    multiPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    documents: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
) {
    if (busy.value) return
    val type = when {
        systemConfig.allowImages && config.allowVideos -> ActivityResultContracts.PickVisualMedia.ImageAndVideo
        config.allowVideos -> ActivityResultContracts.PickVisualMedia.VideoOnly
        else -> ActivityResultContracts.PickVisualMedia.ImageOnly
    }
    try {
        if (config.maxTotal > 1) multiPicker.launch(PickVisualMediaRequest(type)) else singlePicker.launch(PickVisualMediaRequest(type))
    } catch (_: ActivityNotFoundException) {
        try {
            documents.launch(
                buildList {
                    if (systemConfig.allowImages) addAll(config.imageMimeTypes)
                    if (config.allowVideos) add("video/*")
                }.toTypedArray(),
            )
        } catch (_: ActivityNotFoundException) {
            notice.value = "未找到可用的系统图库"
        }
    }
}

/**
 * Imports the selection into app storage and hands the copies to the caller. Each copy keeps the
 * selection key its item had when confirm was tapped. A result that arrives after the picker
 * closed is discarded.
 */
internal fun confirm(
    selected: List<GalleryMedia>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    repository: GalleryMediaRepository,
    config: GalleryPickerConfig,
    sessionId: String,
    latestHistory: State<List<GalleryMedia>>,
    active: MutableState<Boolean>,
    initialSelectionKeys: Map<Uri, String>,
    latestConfirm: State<(List<GallerySelection>) -> Unit>,
    importJob: MutableState<Job?>,
) {
    if (busy.value || selected.isEmpty()) return
    busy.value = true
    notice.value = ""
    importJob.value = scope.launch {
        try {
            val copies = repository.importMediaSelection(selected, config, sessionId, latestHistory.value).map {
                GallerySelection(it.source.copy(importedSelectionKey = initialSelectionKeys[it.source.uri]), it.uri)
            }
            if (active.value) latestConfirm.value(copies) else repository.discardFreshImport(copies)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (active.value) notice.value = error.message ?: "素材保存失败，请重试"
        } finally {
            busy.value = false
        }
    }
}

/** Leaves the picker: stops any import, removes this session's temporary files, then dismisses. */
internal fun close(
    repository: GalleryMediaRepository,
    sessionId: String,
    active: MutableState<Boolean>,
    importJob: MutableState<Job?>,
    latestDismiss: State<() -> Unit>,
) {
    active.value = false
    importJob.value?.cancel()
    repository.cleanupTemporary(sessionId)
    latestDismiss.value()
}

/** The activity hosting this context, or null. */
internal fun Context.galleryActivity(): Activity? = activity()

/** A square-cropped thumbnail of the media, read again when refreshKey changes. */
@Composable
internal fun GalleryThumbnail(
    item: GalleryMedia,
    repository: GalleryMediaRepository,
    refreshKey: Int,
    modifier: Modifier = Modifier,
) {
    val bitmap by produceState<Bitmap?>(null, item.uri, refreshKey) {
        value = try {
            repository.thumbnail(item)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }
    Box(modifier.background(Color(0xFF2B2B37))) {
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** The selection mark of a grid cell: an empty ring, or the 1-based position when index > 0. */
@Composable
internal fun GallerySelectionBadge(index: Int, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(20.dp)
            .background(if (index > 0) Cyan else Color.Black.copy(alpha = 0.3f), CircleShape)
            .border(1.dp, PaperWhite, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (index > 0) Text("$index", color = InkBlack, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/** A type filter entry of the picker menu; the active filter is shown in cyan. */
@Composable
internal fun DropdownItemContent(label: String, filter: String) {
    Text(label, color = if (label == filter) Cyan else PaperWhite)
}

/** An album entry of the picker menu: its name and item count; the open album is shown in cyan. */
@Composable
internal fun AlbumItemContent(items: List<GalleryMedia>, album: String, bucketId: String) {
    val name = items.first().bucketName.ifBlank { "未命名相册" }
    Text("$name (${items.size})", color = if (album == bucketId) Cyan else PaperWhite)
}

/** Semantics of a chosen item's thumbnail: "预览已选" followed by its name. */
internal fun SemanticsPropertyReceiver.selectedPreviewSemantics(item: GalleryMedia) =
    GalleryItemPreviewSelectedDescription(item)(this)

/** Semantics of a chosen item's remove badge: "移除已选" followed by its name. */
internal fun SemanticsPropertyReceiver.toggleSemantics(item: GalleryMedia) =
    GalleryPreviewRemoveDescription(item)(this)

