/*
 * Shows the signed-in user's support tickets as a list filtered by type and status, backed by a
 * paged server loader, with a detail view that fetches one ticket through a read cache. While a
 * ticket id is selected, the list screen hands its whole area to the detail view. Going back
 * clears that id and tells the pager to refresh what it has loaded. Both views key their state on
 * the server address plus the profile id, and they pass every type string through ticketModule, so
 * only known modules reach a request path.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.Coral
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.MutedWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import org.json.JSONObject

// Maps both the API record type and the route segment to the client API module.
private fun ticketModule(value: String) = when (value) {
    "feedback", "FEEDBACK" -> "feedback"
    "reports", "REPORT" -> "reports"
    "privacy-requests" -> "privacy-requests"
    else -> throw IllegalArgumentException("工单类型无效")
}

@Composable
fun ServerTicketsScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit,
    initialKind: String = "feedback",
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    // Saved state is reset whenever the server or the signed-in account changes.
    val identityKey = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    // The starting kind goes through ticketModule, so "FEEDBACK" becomes "feedback" and an unknown
    // initialKind throws during composition.
    var kind by rememberSaveable(identityKey) { mutableStateOf(ticketModule(initialKind)) }
    // An empty status is the "全部" filter and yields a path ending in "status=" with no value.
    var status by rememberSaveable(identityKey) { mutableStateOf("") }
    var selectedId by rememberSaveable(identityKey) { mutableStateOf("") }
    // The path follows the current tab and filter, for example "/api/client/reports?status=OPEN".
    val pager = rememberServerPagedRows(session, "/api/client/$kind?status=$status", pageSize = 30, responseItems = "items")
    // The detail view is composed instead of the list, and the return skips every list element
    // below.
    if (selectedId.isNotBlank()) {
        ServerTicketDetail(kind, selectedId, onBack = { selectedId = ""; pager.refreshLoaded() }, onLogin)
        return
    }
    Column(Modifier.fillMaxSize()) {
        DetailTopBar("工单记录", onBack, "刷新", pager::refresh)
        if (!session.loggedIn) {
            ProActionButton("登录后查看工单", onLogin)
            return
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.Top) {
            // Only feedback and reports have tabs, so privacy-requests is reachable only through
            // initialKind. Switching tabs also resets the status filter to all.
            listOf("feedback" to "我的反馈", "reports" to "我的举报").forEach { (value, label) ->
                TextButton({ kind = value; status = "" }) {
                    Text(label, color = if (kind == value) Cyan else MutedWhite)
                }
            }
        }
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ticketStates.forEach { (value, label) ->
                TextButton({ status = value }) { Text(label, color = if (status == value) Cyan else MutedWhite) }
            }
        }
        if (pager.error.isNotBlank()) {
            Column(Modifier.padding(12.dp)) {
                Text(pager.error, color = Coral)
                TextButton(pager::retry) { Text("重试") }
            }
        }
        // The empty state appears only after a load has finished with no rows, no request in
        // flight and no error. It therefore does not flash during the first load or sit beside an
        // error.
        if (pager.hasLoaded && pager.rows.isEmpty() && !pager.busy && pager.error.isBlank()) {
            SocialEmptyState(Modifier.fillMaxWidth().weight(1f), "暂无符合条件的工单")
        }
        LazyColumn(
            Modifier.weight(1f).testTag("server-ticket-list"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Rows must carry an "id", because getString throws when it is missing. The click
            // handler reads the id through ticketText instead.
            items(pager.rows, key = { it.getString("id") }) { row ->
                TicketListItem(row, kind, onOpen = { selectedId = ticketText(row, "id") })
            }
            // The footer is always the last item, after every loaded row.
            item { TicketListFooter(pager) }
        }
    }
}

@Composable
fun ServerTicketDetail(
    kind: String,
    id: String,
    onBack: () -> Unit,
    onLogin: () -> Unit,
) {
    // The kind is checked again here because this view can be called on its own.
    val safeKind = ticketModule(kind)
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val identityKey = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    val cache = rememberServerReadCache(session)
    // For example, kind "reports" and id "42" give "ticket:reports:42".
    val cacheKey = "ticket:$safeKind:$id"
    val resumeRevision = rememberServerResumeRevision()
    // All local state is remembered per cache, kind and id, so opening a different ticket starts
    // fresh. The item starts from the cached copy, so old content shows before the request
    // returns.
    var reloadVersion by remember(cache, safeKind, id) { mutableIntStateOf(0) }
    var item by remember(cache, safeKind, id) { mutableStateOf(cache.readObject(cacheKey)) }
    var busy by remember(cache, safeKind, id) { mutableStateOf(false) }
    var error by remember(cache, safeKind, id) { mutableStateOf("") }
    // The effect reruns when the identity, ticket, resume revision or reloadVersion changes.
    // Refresh and retry only bump reloadVersion.
    LaunchedEffect(cache, identityKey, safeKind, id, resumeRevision, reloadVersion) {
        // When logged out, no request is made and the existing state is left as it is.
        if (!session.loggedIn) return@LaunchedEffect
        busy = true
        error = ""
        try {
            val body = JSONObject(session.request("/api/client/$safeKind/$id"))
            // This stops a cancelled effect from writing results into state that belongs to a
            // newer run.
            ensureActive()
            // The account may have switched while the request was in flight.
            if (!cache.isCurrent) throw IllegalStateException("登录账号已改变，请重新打开工单")
            item = body
            cache.saveObject(cacheKey, body)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that it ends the coroutine instead of being shown as an
            // error.
            throw exception
        } catch (exception: Exception) {
            ensureActive()
            if (cache.isCurrent) {
                // Only some errors drop the cached copy; other errors keep the previous detail on
                // screen with the message above it.
                if (exception.invalidatesReadSnapshot()) {
                    item = null
                    cache.remove(cacheKey)
                }
                error = exception.message ?: "工单详情读取失败"
            }
        } finally {
            ensureActive()
            // State is touched only while the cache still belongs to the current account.
            if (cache.isCurrent) busy = false
        }
    }
    Column(Modifier.fillMaxSize()) {
        // Any kind other than feedback or privacy-requests, which here means reports, gets the
        // report title.
        val title = when (safeKind) {
            "feedback" -> "反馈详情"
            "privacy-requests" -> "个人信息申请详情"
            else -> "举报详情"
        }
        DetailTopBar(title, onBack, "刷新", { reloadVersion += 1 })
        if (!session.loggedIn) {
            ProActionButton("登录后查看工单", onLogin)
            return
        }
        if (error.isNotBlank()) {
            Column(Modifier.padding(12.dp)) {
                Text(error, color = Coral)
                TextButton({ reloadVersion += 1 }) { Text("重试") }
            }
        }
        // The detail list appears only when there is an item, so an error and stale content can
        // show together.
        item?.let { row ->
            LazyColumn(
                Modifier.weight(1f).testTag("server-ticket-detail"),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { TicketHeader(row) }
                item { TicketBody(safeKind, row) }
                item { TicketMeta(row, safeKind) }
                if (safeKind == "privacy-requests") item { PrivacyNotice(row) }
                // The whole attachments array is passed to each item together with that item's
                // index.
                row.optJSONArray("attachments")?.let { attachments ->
                    items(attachments.length()) { AttachmentItem(attachments, it) }
                }
            }
        }
    }
}

/**
 * A value of "" means no filter, and the order of entries sets the order of the filter buttons.
 */
private val ticketStates = listOf(
    "" to "全部",
    "OPEN" to "待处理",
    "PROCESSING" to "处理中",
    "RESOLVED" to "已解决",
    "REJECTED" to "已驳回",
)

/**
 * An unlisted status such as "CLOSED" falls back to "状态待核对", and "" maps to "全部".
 */
fun ticketStatus(value: String) = ticketStates.firstOrNull { it.first == value }?.second ?: "状态待核对"

/**
 * org.json's optString returns "null" for a JSON null, so that value is turned into "" just as a
 * missing key is.
 */
internal fun ticketText(row: JSONObject, key: String) = row.optString(key).takeUnless { it == "null" }.orEmpty()
