/*
 * The asset picker's shared steps over its state holders: the catalog page (whose reply also
 * carries the service switches the picker reads as settings), the group list, the cloud media
 * list, finishing an identity verification, a confirmed deletion, wiping everything read for the
 * account, and action, which runs one step at a time and turns failures into the error text. Each
 * step checks the account identity after its request, so a reply meant for another account is
 * dropped before it is written. The parameter lists are the ones the first-commit callers pass by
 * position (ArkAssetPickerDialogContent and the step files around it), so they repeat those lists.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ArkAssetAvailability
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * With reset it fetches page 1 and replaces the rows; otherwise it fetches page + 1 and appends,
 * dropping repeated ids. In Seedream mode only Image rows pass, and under PUBLIC only public ones.
 */
internal suspend fun load(
    seedream: Boolean,
    server: ServerSession,
    filter: String,
    identity: String,
    page: MutableIntState,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    loaded: MutableState<Boolean>,
    reset: Boolean = true,
) {
    checkIdentity(server, identity)
    val nextPage = if (reset) 1 else page.intValue + 1
    val json = JSONObject(
        server.request(
            "/api/client/ark-assets/catalog?scope=$filter&page=$nextPage&size=30" + if (seedream) "&purpose=SEEDREAM" else "",
        ),
    )
    // A load cancelled by a filter switch must not write its stale page.
    currentCoroutineContext().ensureActive()
    checkIdentity(server, identity)
    val items = json.optJSONArray("items").toJsonList().filter {
        !seedream || it.optString("type") == "Image" && (filter != "PUBLIC" || it.optString("scope") == "PUBLIC")
    }
    settings.value = json
    settingsLoaded.value = true
    rows.value = if (reset) items else (rows.value + items).distinctBy { it.optString("id") }
    page.intValue = nextPage
    total.intValue = json.optInt("total")
    loaded.value = true
}

/**
 * Same paging as load. The chosen group is kept while it is still ready; otherwise the first ready
 * group is chosen, or none. In Seedream mode only AIGC groups are kept.
 */
internal suspend fun loadGroups(
    server: ServerSession,
    groupPage: MutableIntState,
    identity: String,
    seedream: Boolean,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupId: MutableState<String>,
    reset: Boolean = true,
) {
    val nextPage = if (reset) 1 else groupPage.intValue + 1
    val json = JSONObject(server.request("/api/client/ark-assets/groups?page=$nextPage&size=30"))
    checkIdentity(server, identity)
    val items = json.optJSONArray("items").toJsonList().filter { !seedream || it.optString("type") == "AIGC" }
    groups.value = if (reset) items else (groups.value + items).distinctBy { it.optString("id") }
    groupPage.intValue = nextPage
    groupTotal.intValue = json.optInt("total")
    if (groups.value.any { it.optString("id") == groupId.value && ArkAssetAvailability.groupReady(it.optString("operationState")) }) return
    groupId.value = groups.value.firstOrNull { ArkAssetAvailability.groupReady(it.optString("operationState")) }
        ?.optString("id").orEmpty()
}

/** The media list is a bare array without a total: a full page of 30 means another may follow. */
internal suspend fun loadMedia(
    server: ServerSession,
    mediaPage: MutableIntState,
    identity: String,
    media: MutableState<List<JSONObject>>,
    mediaMore: MutableState<Boolean>,
    reset: Boolean,
) {
    val nextPage = if (reset) 1 else mediaPage.intValue + 1
    val array = JSONArray(server.request("/api/client/media?page=$nextPage&size=30"))
    checkIdentity(server, identity)
    val items = array.toJsonList()
    media.value = if (reset) items else (media.value + items).distinctBy { it.optString("id") }
    mediaPage.intValue = nextPage
    mediaMore.value = items.size == 30
}

/**
 * Asks the server for the result of the pending verification. VERIFIED, FAILED and EXPIRED end it
 * (the id and link are cleared and a new request id is made); any other status keeps it for
 * another try. Once verified, groups and assets reload and the server's group is chosen.
 */
internal suspend fun completeVerification(
    server: ServerSession,
    verification: MutableState<String>,
    identity: String,
    notice: MutableState<String>,
    verificationUrl: MutableState<String>,
    verificationRequest: MutableState<String>,
    groupPage: MutableIntState,
    seedream: Boolean,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupId: MutableState<String>,
    filter: String,
    page: MutableIntState,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    loaded: MutableState<Boolean>,
) {
    val json = JSONObject(
        server.request("/api/client/ark-assets/verification/${verification.value}/complete", "POST", JSONObject()),
    )
    checkIdentity(server, identity)
    val status = json.optString("status")
    notice.value = json.optString("message").ifBlank { "授权状态：$status" }
    if (status in listOf("VERIFIED", "FAILED", "EXPIRED")) {
        verification.value = ""
        verificationUrl.value = ""
        verificationRequest.value = UUID.randomUUID().toString()
    }
    if (status != "VERIFIED") return
    loadGroups(server, groupPage, identity, seedream, groups, groupTotal, groupId)
    // After loadGroups, which may have fallen back to another group: the server's group wins.
    groupId.value = json.optString("groupId")
    load(seedream, server, filter, identity, page, settings, settingsLoaded, rows, total, loaded)
}

/**
 * True only when ok is the boolean true and the returned item has this id and the DELETED state;
 * otherwise the server's errorMessage (or a fallback) goes to notice.
 */
internal suspend fun confirmedDeletion(
    server: ServerSession,
    identity: String,
    notice: MutableState<String>,
    path: String,
    id: String,
): Boolean {
    val json = JSONObject(server.request(path, "DELETE"))
    checkIdentity(server, identity)
    val item = json.optJSONObject("item")
    if (json.opt("ok") == true && item?.optString("id") == id && item.optString("operationState") == "DELETED") return true
    notice.value = item?.optString("errorMessage")?.takeIf { it.isNotBlank() } ?: "删除尚未确认，请刷新核对状态"
    return false
}

/** Drops everything read under the current account so nothing of it stays on screen. */
internal fun clearReadSnapshot(
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    page: MutableIntState,
    loaded: MutableState<Boolean>,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupPage: MutableIntState,
    media: MutableState<List<JSONObject>>,
    mediaPage: MutableIntState,
    mediaMore: MutableState<Boolean>,
    deleteTarget: MutableState<JSONObject?>,
    deleteGroup: MutableState<JSONObject?>,
    notice: MutableState<String>,
) {
    rows.value = emptyList()
    total.intValue = 0
    page.intValue = 1
    loaded.value = false
    settings.value = JSONObject()
    settingsLoaded.value = false
    groups.value = emptyList()
    groupTotal.intValue = 0
    groupPage.intValue = 1
    media.value = emptyList()
    mediaPage.intValue = 1
    mediaMore.value = false
    deleteTarget.value = null
    deleteGroup.value = null
    notice.value = ""
}

/**
 * Ignored while another step runs. The job lives in the dialog's scope, so closing the dialog
 * cancels it; cancellation is not an error. On failure the snapshot is wiped when the account has
 * changed meanwhile, and busy is reset in every case.
 */
internal fun action(
    jobs: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    identity: String,
    server: ServerSession,
    rows: MutableState<List<JSONObject>>,
    total: MutableIntState,
    page: MutableIntState,
    loaded: MutableState<Boolean>,
    settings: MutableState<JSONObject>,
    settingsLoaded: MutableState<Boolean>,
    groups: MutableState<List<JSONObject>>,
    groupTotal: MutableIntState,
    groupPage: MutableIntState,
    media: MutableState<List<JSONObject>>,
    mediaPage: MutableIntState,
    mediaMore: MutableState<Boolean>,
    deleteTarget: MutableState<JSONObject?>,
    deleteGroup: MutableState<JSONObject?>,
    notice: MutableState<String>,
    block: suspend () -> Unit,
) {
    if (busy.value) return
    busy.value = true
    error.value = ""
    jobs.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (identity != currentIdentity(server)) {
                clearReadSnapshot(rows, total, page, loaded, settings, settingsLoaded, groups, groupTotal, groupPage, media, mediaPage, mediaMore, deleteTarget, deleteGroup, notice)
            }
            error.value = e.message ?: e.toString()
        } finally {
            busy.value = false
        }
    }
}
