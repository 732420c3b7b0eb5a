/*
 * Hosts the full-screen reference-asset library (ArkAssetPickerDialogContent): it owns the state
 * holders the content and its steps share, keyed to the account identity so nothing read for one
 * account is shown to another, loads the catalog for the chosen filter, reloads groups (or
 * finishes a pending verification) each time the app comes back, and asks before deleting an
 * asset or a group. The selection stays with the caller: every change goes out through onChange.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ArkAssetReference
import org.json.JSONObject
import java.util.UUID

/**
 * referenceLimits caps how many assets of each type (Image, Video, Audio) may be chosen. In
 * Seedream mode only images are offered, and the public images only when the server allows them;
 * assets can then be added only under "my images".
 */
@Composable
fun ArkAssetLibraryDialog(
    referenceLimits: Map<String, Int>,
    selected: List<ArkAssetReference>,
    onChange: (List<ArkAssetReference>) -> Unit,
    onDismiss: () -> Unit,
    seedream: Boolean = false,
) {
    val context = LocalContext.current
    val server = ServerSession.get(context)
    val jobs = rememberCoroutineScope()
    val identity = currentIdentity(server)
    // The library belongs to the account it was opened with; it closes once that account changes.
    val openedFor = remember { identity }
    if (openedFor != identity) {
        LaunchedEffect(identity) { onDismiss() }
        return
    }
    val seedreamPublicImages = seedream && server.capabilities.optBoolean("seedreamPublicImageReferences")
    val selectedFilter = rememberSaveable(identity, seedream) { mutableStateOf(if (seedream) "PRIVATE" else "PUBLIC") }
    val filter = if (seedream && !seedreamPublicImages) "PRIVATE" else selectedFilter.value
    val showAssetManagement = !seedream || filter == "PRIVATE"
    // The rows, their paging and the error belong to one filter; switching starts a fresh list.
    val rows = remember(identity, filter) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val total = remember(identity, filter) { mutableIntStateOf(0) }
    val page = remember(identity, filter) { mutableIntStateOf(1) }
    val loaded = remember(identity, filter) { mutableStateOf(false) }
    val error = remember(identity, filter) { mutableStateOf("") }
    val busy = remember(identity) { mutableStateOf(false) }
    val settings = remember(identity) { mutableStateOf(JSONObject()) }
    val settingsLoaded = remember(identity) { mutableStateOf(false) }
    val groups = remember(identity) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val groupTotal = remember(identity) { mutableIntStateOf(0) }
    val groupPage = remember(identity) { mutableIntStateOf(1) }
    val media = remember(identity) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val mediaPage = remember(identity) { mutableIntStateOf(1) }
    val mediaMore = remember(identity) { mutableStateOf(false) }
    val deleteTarget = remember(identity) { mutableStateOf<JSONObject?>(null) }
    val deleteGroup = remember(identity) { mutableStateOf<JSONObject?>(null) }
    val notice = remember(identity) { mutableStateOf("") }
    val editor = rememberSaveable(identity) { mutableStateOf(false) }
    val groupId = rememberSaveable(identity) { mutableStateOf("") }
    val groupName = rememberSaveable(identity) { mutableStateOf("") }
    val assetName = rememberSaveable(identity) { mutableStateOf("") }
    val mediaId = rememberSaveable(identity) { mutableStateOf("") }
    val mediaUri = rememberSaveable(identity) { mutableStateOf("") }
    val mediaSelectionKey = rememberSaveable(identity) { mutableStateOf("") }
    val verification = rememberSaveable(identity) { mutableStateOf("") }
    val verificationUrl = rememberSaveable(identity) { mutableStateOf("") }
    val verificationRequest = rememberSaveable(identity) { mutableStateOf(UUID.randomUUID().toString()) }
    // Request ids stay the same across retries of one input, so a retry never creates twice.
    val groupRequest = rememberSaveable(identity, groupName.value) { UUID.randomUUID().toString() }
    val assetRequest = rememberSaveable(identity, groupId.value, assetName.value, mediaSelectionKey.value) { UUID.randomUUID().toString() }

    // A device file replaces any chosen cloud media; nothing is uploaded until the asset is added.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null || identity != currentIdentity(server)) return@rememberLauncherForActivityResult
        mediaUri.value = uri.toString()
        mediaId.value = ""
        mediaSelectionKey.value = UUID.randomUUID().toString()
        notice.value = "已选择文件，点击添加素材后才上传"
    }
    val resumeRevision = rememberServerResumeRevision()

    // The content runs every step of the library, so its runAction serves the steps started here too.
    val content = ArkAssetPickerDialogContent(
        onDismiss, busy, selected, seedream, seedreamPublicImages, error, jobs, server, identity, rows, total, page,
        loaded, settings, settingsLoaded, groups, groupTotal, groupPage, media, mediaPage, mediaMore, deleteTarget,
        deleteGroup, notice, filter, selectedFilter, showAssetManagement, editor, groupId, groupName, groupRequest,
        assetName, mediaId, context, mediaUri, assetRequest, verificationRequest, verification, verificationUrl,
        referenceLimits, onChange, picker, mediaSelectionKey,
    )

    LaunchedEffect(filter, identity) {
        load(
            identity, busy, error, seedream, server, filter, page, settings, settingsLoaded, rows, total, loaded, groups,
            groupTotal, groupPage, media, mediaPage, mediaMore, deleteTarget, deleteGroup, notice,
        )
    }
    // On opening and on every return to the app: finish a pending verification, else refresh groups.
    LaunchedEffect(resumeRevision) {
        if (verification.value.isNotBlank()) {
            ArkAssetPickerDialogVerify(
                verification, server, identity, notice, verificationUrl, verificationRequest, groupPage, seedream, groups,
                groupTotal, groupId, filter, page, settings, settingsLoaded, rows, total, loaded, jobs, busy, error, media,
                mediaPage, mediaMore, deleteTarget, deleteGroup,
            )
        } else {
            content.runAction { loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupId) }
        }
    }

    Dialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        content()
    }

    deleteTarget.value?.let { asset ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        content.runAction {
                            val id = asset.optString("id")
                            if (confirmedDeletion(server, identity, notice, "/api/client/ark-assets/groups/${asset.optString("groupId")}/items/$id", id)) {
                                deleteTarget.value = null
                                // A deleted asset can no longer be a reference.
                                onChange(selected.filterNot { it.id == id })
                                load(seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded)
                            }
                        }
                    },
                    enabled = !busy.value,
                ) { Text("删除素材") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("取消") } },
            title = { Text("删除素材") },
            text = { Text(asset.optString("name")) },
        )
    }
    deleteGroup.value?.let { group ->
        AlertDialog(
            onDismissRequest = { deleteGroup.value = null },
            confirmButton = {
                ArkAssetPickerDeleteButton(
                    deleteGroup, busy, error, jobs, server, identity, rows, total, page, loaded, settings, settingsLoaded,
                    groups, groupTotal, groupPage, media, mediaPage, mediaMore, deleteTarget, notice, group, onChange,
                    selected, seedream, groupId, filter,
                )
            },
            dismissButton = { TextButton(onClick = { deleteGroup.value = null }) { Text("取消") } },
            title = { Text("删除素材组") },
            text = { Text(group.optString("name")) },
        )
    }
}
