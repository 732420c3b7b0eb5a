/*
 * The server's template catalog: a grid of TEMPLATE rows from /api/client/catalog, each opening
 * ServerTemplateDetail. "使用" on a tile goes through the upload guide and the gallery first when
 * the template needs a reference image, and the detail then opens in upload mode with that image.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.media.GalleryPickerConfig
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Starts using a catalog entry: reference templates open the upload guide, others the detail. */
internal fun use(
    server: ServerSession?,
    pendingTemplateId: MutableState<String>,
    initialReference: MutableState<String>,
    showGuide: MutableState<Boolean>,
    selectedTemplateId: MutableState<String>,
    entry: JSONObject,
) {
    // With no session or a logged-out one the tap does nothing, so no holder is changed.
    if (server == null || !server.loggedIn) return
    // Clearing the reference first keeps an image picked for an earlier template from reaching the
    // next detail.
    initialReference.value = ""
    // Only these three modes go through the upload guide; a null spec or any other mode opens the
    // detail at once. The id waits in pendingTemplateId until a gallery pick supplies the image.
    if (catalogSpec(entry)?.optString("mode") in setOf("IMAGE_VIDEO", "IMAGE_IMAGE", "STYLE_REDRAW")) {
        // getString throws when the entry has no id, where optString in the tile would give an
        // empty string.
        pendingTemplateId.value = entry.getString("id")
        showGuide.value = true
    } else {
        selectedTemplateId.value = entry.getString("id")
    }
}

/** One catalog tile: the cover opens the detail, "使用" starts using the template. */
@Composable
internal fun CatalogTile(entry: JSONObject, onUse: () -> Unit, onSelect: () -> Unit) {
    // The whole column opens the detail, while the inner 使用 button handles its own tap and runs
    // onUse instead.
    Column(Modifier.fillMaxWidth().clickable(onClick = onSelect).testTag("catalog-${entry.optString("id")}")) {
        // An aspect ratio of .75 makes the cover taller than wide, for example 150dp wide and
        // 200dp tall.
        CatalogCover(entry, Modifier.fillMaxWidth().aspectRatio(.75f))
        Text(entry.optString("title"), color = PaperWhite, fontSize = 13.sp)
        TextButton(onClick = onUse) { Text("使用") }
    }
}

/**
 * Loads the catalog once per server base URL and shows either the grid or, once a template id is
 * selected, the detail in its place. The flow holders are saveable and survive recreation, while
 * the entries, errors and checking flag are reloaded or reset.
 */
@Composable
fun ServerCatalogScreen(onBack: () -> Unit, onSubmitted: (String) -> Unit) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    val loader = LocalTemplateReferenceLoader.current
    var entries by remember { mutableStateOf<List<JSONObject>?>(null) }
    var loadError by remember { mutableStateOf("") }
    val pendingTemplateId = rememberSaveable { mutableStateOf("") }
    val initialReference = rememberSaveable { mutableStateOf("") }
    val showGuide = rememberSaveable { mutableStateOf(false) }
    val showGallery = rememberSaveable { mutableStateOf(false) }
    val selectedTemplateId = rememberSaveable { mutableStateOf("") }
    val referenceError = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    // Keyed on the base URL, so pointing the session at another server fetches the catalog again.
    LaunchedEffect(server.baseUrl) {
        // A failed request leaves entries null, so the grid is empty and only the error text
        // shows.
        runCatching { JSONArray(server.request("/api/client/catalog?kind=TEMPLATE")) }
            .onSuccess { rows -> entries = (0 until rows.length()).map(rows::getJSONObject) }
            .onFailure { loadError = it.message ?: "模板加载失败" }
    }
    val rows = entries.orEmpty()
    // A selected id replaces the whole screen, and its back action clears the reference as well,
    // so returning starts clean.
    if (selectedTemplateId.value.isNotBlank()) {
        ServerTemplateDetail(
            entries = rows,
            initialId = selectedTemplateId.value,
            onBack = { selectedTemplateId.value = ""; initialReference.value = "" },
            onUse = {},
            initialReference = initialReference.value,
            onSubmitted = onSubmitted,
        )
        // Returning here also skips the overlay, the guide and the gallery while the detail is
        // open.
        return
    }
    Box(Modifier.fillMaxSize().testTag("server-catalog")) {
        Column {
            DetailTopBar("模板广场", onBack)
            if (loadError.isNotBlank()) Text(loadError, color = MutedWhite)
            val content = ServerCatalogItemsContent(rows, pendingTemplateId, initialReference, server, showGuide, selectedTemplateId)
            LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize()) {
                // Tiles are keyed by their id, so a reload keeps each tile's state with its entry.
                items(
                    count = rows.size,
                    key = { index -> rows[index].getString("id") },
                    contentType = ServerCatalogItemsContentType(ServerCatalogItemsDefaultContentType, rows),
                ) { index -> content(this, index) }
            }
        }
        // The overlay stays while a reference is being checked or an error is unread; its second
        // action clears the error and reopens the guide for another pick.
        if (checking.value || referenceError.value.isNotBlank()) {
            TemplateCheckOverlay(checking.value, referenceError.value, { referenceError.value = "" }, { referenceError.value = ""; showGuide.value = true })
        }
    }
    if (showGuide.value) {
        // Import swaps the guide for the gallery, keeping the pending template id.
        TemplateUploadGuide(onClose = { showGuide.value = false }, onImport = { showGuide.value = false; showGallery.value = true })
    }
    if (showGallery.value) {
        // Only the first selection is used; an empty pick just closes the gallery.
        GalleryPickerScreen(
            config = GalleryPickerConfig(),
            onClose = { showGallery.value = false },
            onPicked = { selections ->
                showGallery.value = false
                selections.firstOrNull()?.let { selection ->
                    checking.value = true
                    // Owner and template id are read before launch, so the load uses the values at
                    // pick time.
                    val owner = currentOwner(server)
                    val template = pendingTemplateId.value
                    // The screen's own scope cancels this load if the screen leaves composition.
                    scope.launch {
                        loadSelectedReference(loader, context, selection, owner, template, server, pendingTemplateId, initialReference, selectedTemplateId, referenceError, checking)
                    }
                }
            },
        )
    }
}
