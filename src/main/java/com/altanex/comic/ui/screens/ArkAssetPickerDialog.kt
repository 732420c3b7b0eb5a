/*
 * Shows a dialog for browsing and managing the server's reference asset catalog for the signed-in
 * account, and lets the caller remove references already selected. The first overload turns a
 * model capability into per-type limits and hands off to the full-screen ArkAssetLibraryDialog. All state is keyed to an
 * identity string made of the server base URL, the profile id and the read-cache epoch. Every
 * loader rechecks that identity after its request, so results meant for another account are
 * dropped, and the dialog dismisses itself once the identity changes. User actions run through
 * action, which uses the loading flag to allow one at a time and turns failures into the error
 * text.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ArkAssetAvailability
import com.altanex.comic.model.ArkAssetReference
import com.altanex.comic.model.VideoModelCapability
import com.altanex.comic.ui.theme.InkSurface
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.coroutines.coroutineContext

@Composable
fun ArkAssetPickerDialog(
    model: VideoModelCapability,
    selected: List<ArkAssetReference>,
    onChange: (List<ArkAssetReference>) -> Unit,
    onDismiss: () -> Unit
) {
    // A linkedMapOf keeps the order Image, Video, Audio, so the per-type count rows always render
    // in that order.
    val limits = linkedMapOf<String, Int>()
    listOf("Image", "Video", "Audio").forEach { type -> limits[type] = model.referenceLimit(type) }
    ArkAssetLibraryDialog(
        referenceLimits = limits,
        selected = selected,
        onChange = onChange,
        onDismiss = onDismiss,
    )
}

/**
 * When seedreamPublic is set, the catalog is narrowed to Image items and AIGC groups. A
 * PRIVATE/PUBLIC toggle appears if the server allows it, and editing is limited to the PRIVATE
 * scope.
 */
@Composable
fun ArkAssetPickerDialog(
    referenceLimits: Map<String, Int>,
    selected: List<ArkAssetReference>,
    onChange: (List<ArkAssetReference>) -> Unit,
    onDismiss: () -> Unit,
    seedreamPublic: Boolean = false
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    val identity = currentIdentity(session)
    // remember has no key here, so this holds the identity from the first composition, and later
    // compositions compare the live identity against it.
    val sessionIdentity = remember { identity }
    // The picker belongs to the account it was opened with; it closes once that account changes.
    if (sessionIdentity != identity) {
        // Keying the effect on identity makes onDismiss fire once per new identity rather than on
        // every recomposition. The return means nothing below is composed, so no state is ever
        // created for the new account.
        LaunchedEffect(identity) { onDismiss() }
        return
    }

    // The public scope needs both the caller's flag and the server capability to be true.
    val publicAvailable = seedreamPublic && session.capabilities.optBoolean("seedreamPublicImageReferences")
    // Defaults to PRIVATE in seedream mode and PUBLIC otherwise. The choice survives recreation
    // and is reset when the identity or the mode changes.
    var requestedScope by rememberSaveable(identity, seedreamPublic) {
        mutableStateOf(if (seedreamPublic) "PRIVATE" else "PUBLIC")
    }
    // Forces PRIVATE when seedream mode lacks the capability, so a saved PUBLIC choice cannot
    // request data the server does not offer. For example, seedreamPublic true, capability false
    // and requested PUBLIC gives PRIVATE.
    val scopeKey = if (seedreamPublic && !publicAvailable) "PRIVATE" else requestedScope
    // Outside seedream mode editing is always allowed; inside it, only in the PRIVATE scope.
    val canEdit = !seedreamPublic || scopeKey == "PRIVATE"
    // Paging, items and error are keyed on identity and scopeKey, so switching scope starts a
    // fresh list. Catalog, groups and media are keyed only on identity and survive a scope switch.
    var page by remember(identity, scopeKey) { mutableIntStateOf(1) }
    var total by remember(identity, scopeKey) { mutableIntStateOf(0) }
    var items by remember(identity, scopeKey) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var itemsLoaded by remember(identity, scopeKey) { mutableStateOf(false) }
    var catalog by remember(identity) { mutableStateOf(JSONObject()) }
    var catalogLoaded by remember(identity) { mutableStateOf(false) }
    var groups by remember(identity) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember(identity) { mutableStateOf(false) }
    var error by remember(identity, scopeKey) { mutableStateOf("") }
    var message by remember(identity) { mutableStateOf("") }
    var showMedia by rememberSaveable(identity) { mutableStateOf(false) }
    var groupId by rememberSaveable(identity) { mutableStateOf("") }
    var newGroupName by rememberSaveable(identity) { mutableStateOf("") }
    var assetName by rememberSaveable(identity) { mutableStateOf("") }
    var assetUrl by rememberSaveable(identity) { mutableStateOf("") }
    var fileUri by rememberSaveable(identity) { mutableStateOf("") }
    var media by remember(identity) { mutableStateOf<List<JSONObject>>(emptyList()) }
    var mediaPage by remember(identity) { mutableIntStateOf(1) }
    var mediaHasMore by remember(identity) { mutableStateOf(false) }
    var pendingGroupDeletion by remember(identity) { mutableStateOf<JSONObject?>(null) }
    var pendingAssetDeletion by remember(identity) { mutableStateOf<JSONObject?>(null) }
    var groupsPage by remember(identity) { mutableIntStateOf(1) }
    var groupsTotal by remember(identity) { mutableIntStateOf(0) }
    var verificationId by rememberSaveable(identity) { mutableStateOf("") }
    var verificationUrl by rememberSaveable(identity) { mutableStateOf("") }
    val createGroupKey = rememberSaveable(identity, newGroupName) { UUID.randomUUID().toString() }
    // A fresh token is stored on every file pick, so uploadKey changes even when the same file is
    // picked again.
    var fileSelectionToken by rememberSaveable(identity) { mutableStateOf("") }
    val uploadKey = rememberSaveable(identity, groupId, assetName, fileSelectionToken) { UUID.randomUUID().toString() }
    var verificationKey by rememberSaveable(identity) { mutableStateOf(UUID.randomUUID().toString()) }

    // Drops everything read under the current account so nothing of it stays on screen.
    fun clearReadSnapshot() {
        items = emptyList()
        total = 0
        page = 1
        itemsLoaded = false
        catalog = JSONObject()
        catalogLoaded = false
        groups = emptyList()
        groupsTotal = 0
        groupsPage = 1
        media = emptyList()
        mediaPage = 1
        mediaHasMore = false
        pendingGroupDeletion = null
        pendingAssetDeletion = null
        message = ""
    }

    // With reset it fetches page 1 and replaces the list; otherwise it fetches page+1 and appends.
    // For example, page 2 without reset requests page 3, size 30. Identity is checked before and
    // after the request, and ensureActive stops a load cancelled by a scope switch from writing
    // its stale result.
    suspend fun load(reset: Boolean = true) {
        checkIdentity(session, identity)
        val nextPage = if (reset) 1 else page + 1
        val json = JSONObject(
            session.request(
                "/api/client/ark-assets/catalog?scope=$scopeKey&page=$nextPage&size=30" +
                    if (seedreamPublic) "&purpose=SEEDREAM" else ""
            )
        )
        coroutineContext.ensureActive()
        checkIdentity(session, identity)
        // && binds tighter than ||. Outside seedream mode everything passes; in seedream mode only
        // Image items pass, and under the PUBLIC scope only those whose own scope is PUBLIC.
        val loaded = json.optJSONArray("items").toJsonList().filter {
            !seedreamPublic || it.optString("type") == "Image" &&
                (scopeKey != "PUBLIC" || it.optString("scope") == "PUBLIC")
        }
        catalog = json
        catalogLoaded = true
        // Appended pages are deduplicated by id, so rows that shift between pages are not shown
        // twice.
        items = if (reset) loaded else (items + loaded).distinctBy { it.optString("id") }
        page = nextPage
        total = json.optInt("total")
        itemsLoaded = true
    }

    // Uses the same paging scheme as load. In seedream mode only AIGC groups are kept.
    suspend fun loadGroups(reset: Boolean = true) {
        val nextPage = if (reset) 1 else groupsPage + 1
        val json = JSONObject(session.request("/api/client/ark-assets/groups?page=$nextPage&size=30"))
        checkIdentity(session, identity)
        val loaded = json.optJSONArray("items").toJsonList().filter {
            !seedreamPublic || it.optString("type") == "AIGC"
        }
        groups = if (reset) loaded else (groups + loaded).distinctBy { it.optString("id") }
        groupsPage = nextPage
        groupsTotal = json.optInt("total")
        // Keep the chosen group while it is still usable, otherwise fall back to the first ready one.
        if (groups.any { it.optString("id") == groupId && ArkAssetAvailability.groupReady(it.optString("operationState")) }) return
        // If no loaded group is ready, groupId becomes the empty string.
        groupId = groups.firstOrNull { ArkAssetAvailability.groupReady(it.optString("operationState")) }
            ?.optString("id").orEmpty()
    }

    // The media endpoint returns a bare array with no total, so more pages are inferred from a
    // full page. 30 rows means another page may exist; 29 means this was the last.
    suspend fun loadMedia(reset: Boolean) {
        val nextPage = if (reset) 1 else mediaPage + 1
        val array = JSONArray(session.request("/api/client/media?page=$nextPage&size=30"))
        checkIdentity(session, identity)
        val loaded = array.toJsonList()
        media = if (reset) loaded else (media + loaded).distinctBy { it.optString("id") }
        mediaPage = nextPage
        mediaHasMore = loaded.size == 30
    }

    // Calls are ignored while another action runs. The coroutine lives in the composition's scope,
    // so closing the dialog cancels it. Cancellation is rethrown rather than shown as an error. On
    // failure, the snapshot is cleared if the account has changed meanwhile, and loading is reset
    // in every case.
    fun action(block: suspend () -> Unit) {
        if (loading) return
        loading = true
        error = ""
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (identity != currentIdentity(session)) clearReadSnapshot()
                error = e.message ?: e.toString()
            } finally {
                loading = false
            }
        }
    }

    // POSTs an empty object for the pending verification. The terminal statuses VERIFIED, FAILED
    // and EXPIRED clear the pending id and link and roll verificationKey. Any other status keeps
    // them, so the user can try again.
    suspend fun completeVerification() {
        val json = JSONObject(
            session.request("/api/client/ark-assets/verification/$verificationId/complete", "POST", JSONObject())
        )
        checkIdentity(session, identity)
        val status = json.optString("status")
        message = json.optString("message").ifBlank { "授权状态：$status" }
        if (status in listOf("VERIFIED", "FAILED", "EXPIRED")) {
            verificationId = ""
            verificationUrl = ""
            verificationKey = UUID.randomUUID().toString()
        }
        if (status != "VERIFIED") return
        loadGroups()
        // This runs after loadGroups because loadGroups may reset groupId to its fallback; the
        // group returned by the server takes precedence.
        groupId = json.optString("groupId")
        load()
    }

    // A cancelled pick (null) and results arriving after the account changed are ignored. Clearing
    // assetUrl leaves the picked file as the only source, and nothing is uploaded here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || identity != currentIdentity(session)) return@rememberLauncherForActivityResult
        fileUri = uri.toString(); assetUrl = ""; fileSelectionToken = UUID.randomUUID().toString(); message = "已选择文件，点击入库后才上传"
    }
    val resumeRevision = rememberServerResumeRevision()

    // Restarts whenever scope or identity changes, cancelling the previous load. It bypasses
    // action, so it neither sets loading nor waits for a running action.
    LaunchedEffect(scopeKey, identity) {
        error = ""
        try {
            load()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (identity != currentIdentity(session)) clearReadSnapshot()
            error = e.message ?: e.toString()
        }
    }

    // Runs on first composition and whenever resumeRevision changes. It finishes a pending
    // verification if there is one, otherwise it refreshes groups. Because it goes through action,
    // it is skipped while another action runs.
    LaunchedEffect(resumeRevision) {
        action {
            if (verificationId.isNotBlank()) completeVerification() else loadGroups()
        }
    }

    // Succeeds only when ok is the boolean true and the returned item has the same id and the
    // DELETED state. Otherwise it shows the server's errorMessage or a fallback and returns false,
    // so the confirm dialog stays open.
    suspend fun confirmedDeletion(path: String, id: String): Boolean {
        val json = JSONObject(session.request(path, "DELETE"))
        checkIdentity(session, identity)
        val item = json.optJSONObject("item")
        if (json.opt("ok") == true && item?.optString("id") == id && item.optString("operationState") == "DELETED") return true
        message = item?.optString("errorMessage")?.takeIf { it.isNotBlank() } ?: "删除尚未确认，请刷新核对状态"; return false
    }

    // Outside taps and back presses are ignored while an action runs.
    Dialog(
        onDismissRequest = { if (!loading) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(12.dp),
            color = InkSurface,
        ) {
            Column(
                modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                if (publicAvailable) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("PRIVATE", "PUBLIC").forEach { value ->
                            TextButton(onClick = { requestedScope = value }, enabled = !loading && scopeKey != value) {
                                Text(value)
                            }
                        }
                    }
                }
                referenceLimits.forEach { (type, limit) ->
                    Text("$type ${selected.count { it.type == type }}/$limit", style = MaterialTheme.typography.labelMedium)
                }
                selected.forEach { reference ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ArkReferencePreview(reference, Modifier.size(56.dp), playVideo = true)
                        Text(reference.name, modifier = Modifier.weight(1f))
                        // Removal goes only through onChange; the dialog renders whatever list the
                        // caller passes back.
                        TextButton(onClick = { onChange(selected - reference) }) { Text("移除") }
                    }
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                if (message.isNotBlank()) Text(message)
                if (verificationUrl.isNotBlank()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = {
                            runCatching { openVerification(context, verificationUrl) }
                                .onFailure { error = it.message.orEmpty() }
                        }) { Text("打开验证") }
                        TextButton(enabled = !loading, onClick = { action { completeVerification() } }) { Text("我已完成") }
                    }
                }
                groups.forEach { group ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Any listed group can be chosen here, whatever its operation state.
                        TextButton(onClick = { groupId = group.optString("id") }, modifier = Modifier.weight(1f)) {
                            Text(group.optString("name"))
                        }
                        if (canEdit) TextButton(onClick = { pendingGroupDeletion = group }) { Text("删除") }
                    }
                }
                // Shown while the pages loaded so far stop short of the server's total.
                if (groupsPage * 30 < groupsTotal) {
                    TextButton(enabled = !loading, onClick = { action { loadGroups(false) } }) { Text("更多素材组") }
                }
                if (canEdit) {
                    TextButton(enabled = !loading, onClick = { launcher.launch("*/*") }) { Text("选择文件") }
                }
                // Shown until the first page for the current scope has loaded.
                if (!itemsLoaded) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
                items.forEach { item ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(item.optString("name"), modifier = Modifier.weight(1f))
                        if (canEdit) TextButton(onClick = { pendingAssetDeletion = item }) { Text("删除") }
                    }
                }
                if (page * 30 < total) {
                    TextButton(enabled = !loading, onClick = { action { load(false) } }) { Text("加载更多") }
                }
                // Each time the list is opened it reloads from page 1; closing it keeps the rows
                // already loaded.
                TextButton(enabled = !loading, onClick = {
                    showMedia = !showMedia
                    if (showMedia) action { loadMedia(true) }
                }) { Text("媒体库") }
                if (showMedia) {
                    media.forEach { item -> Text(item.optString("name")) }
                    if (mediaHasMore) {
                        TextButton(enabled = !loading, onClick = { action { loadMedia(false) } }) { Text("加载更多") }
                    }
                }
                TextButton(
                    enabled = !loading,
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                ) { Text("完成") }
            }
        }
    }

    pendingAssetDeletion?.let { asset ->
        AlertDialog(
            onDismissRequest = { pendingAssetDeletion = null },
            confirmButton = {
                TextButton(enabled = !loading, onClick = {
                    action {
                        val id = asset.optString("id")
                        // The item path uses the asset's own group. On success the dialog
                        // closes and the catalog reloads from page 1.
                        if (confirmedDeletion("/api/client/ark-assets/groups/${asset.optString("groupId")}/items/$id", id)) {
                            pendingAssetDeletion = null
                            load()
                        }
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingAssetDeletion = null }) { Text("取消") } },
            title = { Text("删除素材") },
            text = { Text(asset.optString("name")) },
        )
    }
    pendingGroupDeletion?.let { group ->
        AlertDialog(
            onDismissRequest = { pendingGroupDeletion = null },
            confirmButton = {
                TextButton(enabled = !loading, onClick = {
                    action {
                        val id = group.optString("id")
                        if (confirmedDeletion("/api/client/ark-assets/groups/$id", id)) {
                            pendingGroupDeletion = null
                            // The group is removed locally because only the catalog is refetched
                            // afterwards, not the group list.
                            groups = groups.filterNot { it.optString("id") == id }
                            load()
                        }
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingGroupDeletion = null }) { Text("取消") } },
            title = { Text("删除素材组") },
            text = { Text(group.optString("name")) },
        )
    }
}

/**
 * Changes when the base URL, the profile id or the read-cache epoch changes, e.g. "base|42|3"
 * becoming "base|42|4".
 */
internal fun currentIdentity(session: ServerSession) =
    "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}|${session.readCacheEpoch}"
internal fun checkIdentity(session: ServerSession, identity: String) {
    // Loaders call this after each request, so results that arrive for a logged-out or different
    // account are thrown away before any state is written.
    if (!session.loggedIn || identity != currentIdentity(session)) throw IllegalStateException("登录账号已改变，请重新打开素材库")
}
internal fun JSONArray?.toJsonList(): List<JSONObject> {
    if (this == null) return emptyList()
    // A null array gives an empty list, and entries that are not objects are skipped.
    return (0 until length()).mapNotNull { index -> optJSONObject(index) }
}

private fun openVerification(context: Context, rawUrl: String) {
    val uri = Uri.parse(rawUrl)
    // Only https links with a non-blank host and no user-info part pass; anything else throws
    // before an activity is started.
    if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null)
        throw IllegalStateException("授权链接无效，请重新获取")
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}
internal fun openVerification(context: Context, url: androidx.compose.runtime.State<String>) = openVerification(context, url.value)

/**
 * Chooses the server media preview, an https image cover or a text fallback for one reference.
 * With playVideo, playback controls are hidden, the fallback is passed along, and the fallback
 * shows the type instead of the name.
 */
@Composable
fun ArkReferencePreview(asset: ArkAssetReference, modifier: Modifier = Modifier, playVideo: Boolean = false) {
    val previewUrl = asset.previewUrl
    // Without the prefix the whole URL is left unchanged, but isClientMedia then rejects it
    // anyway.
    val mediaId = previewUrl.removePrefix("/api/client/media/")
    val fallback: @Composable () -> Unit = {
        Text(if (playVideo) asset.type else asset.name, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
    Box(
        modifier = modifier.clip(RoundedCornerShape(6.dp)).background(InkSurface),
        contentAlignment = Alignment.Center,
    ) {
        val isClientMedia = asset.type in setOf("Image", "Video") &&
            previewUrl.startsWith("/api/client/media/") &&
            runCatching { UUID.fromString(mediaId) }.isSuccess
        if (isClientMedia) {
            ServerMediaPreview(
                mediaId,
                asset.type == "Video",
                Modifier.fillMaxSize(),
                showControls = !playVideo,
                fallback = if (playVideo) fallback else null,
            )
        } else if (asset.type == "Image" && previewUrl.startsWith("https://")) {
            CatalogCover(
                JSONObject().put("title", asset.name).put("config_json", JSONObject().put("imageUrl", previewUrl).toString()),
                Modifier.fillMaxSize(),
            )
        } else {
            fallback()
        }
    }
}
