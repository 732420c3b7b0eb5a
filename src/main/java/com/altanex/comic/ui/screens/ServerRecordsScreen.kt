/*
 * The server record lists: the notification inbox ("notifications"), the credit ledger ("credits")
 * and the daily tasks ("daily"), each read page by page from /api/client/{kind}. The inbox first
 * shows its four categories; a category lists its notices, which can be opened (marking them
 * read), deleted, or all marked read, and a notice opens its detail or, for a follow, its author.
 * Daily tasks claim their reward or send the user to create or publish.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.noticeTimeLabel
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.mutedWhite
import org.json.JSONObject

private val noticeGroups = listOf("系统通知", "创作结果通知", "充值通知", "互动通知")

/**
 * kind picks the list. onAuthor opens a creator's page from a follow notice; onPost opens a
 * notice's work; onPublish and onCreate are where daily tasks send the user. On the credit
 * ledger, onRecharge, onMembership and onTasks (when given) lead to top-up, membership and the
 * daily tasks, as the local and demo ledgers do.
 */
@Composable
fun ServerRecordsScreen(
    kind: String,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onAuthor: (String) -> Unit = {},
    onPost: (String) -> Unit = {},
    onPublish: () -> Unit = {},
    onCreate: () -> Unit = {},
    onRecharge: (() -> Unit)? = null,
    onMembership: () -> Unit = {},
    onTasks: (() -> Unit)? = null,
) {
    val server = ServerSession.get(LocalContext.current)
    val title = when (kind) {
        "notifications" -> "消息中心"
        "credits" -> "算力明细"
        "daily" -> "每日任务"
        else -> "记录"
    }
    if (!server.loggedIn) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            DetailTopBar(title = title, onBack = onBack)
            Text("登录后查看$title", color = mutedWhite)
            ProActionButton("登录", onLogin)
        }
        return
    }
    val scope = rememberCoroutineScope()
    val pager = rememberServerPagedRows(server, "/api/client/$kind")
    val group = rememberSaveable(kind) { mutableStateOf<String?>(null) }
    val notice = remember(kind) { mutableStateOf<JSONObject?>(null) }
    val actionBusy = remember(kind) { mutableStateOf(false) }
    val actionError = remember(kind) { mutableStateOf("") }
    val opened = notice.value
    if (opened != null) {
        val postId = label(opened, "post_id")
        NoticeDetailContent(
            category(opened),
            label(opened, "title"),
            noticeTimeLabel(label(opened, "created_at")),
            label(opened, "body"),
            if (postId.isBlank()) null else ({ ProActionButton("查看作品", { onPost(postId) }) }),
        ) { notice.value = null }
        return
    }
    val selectedGroup = group.value
    val visible = if (kind == "notifications" && selectedGroup != null) pager.rows.filter { category(it) == selectedGroup } else pager.rows
    val back: () -> Unit = if (kind == "notifications" && selectedGroup != null) ({ group.value = null }) else onBack
    val onReadAll = {
        serverRecordsAction(pager.busy, scope, actionBusy, actionError, pager, server) { markNotificationsRead(server) }
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(pageHorizontalPadding, 0.dp, pageHorizontalPadding, 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            if (kind == "notifications") {
                DetailTopBar(selectedGroup ?: title, back, "全部已读", onReadAll)
            } else if (kind == "credits" && onRecharge != null) {
                DetailTopBar(title, back, "充值", onRecharge)
            } else {
                DetailTopBar(title = title, onBack = back)
            }
        }
        if (kind == "credits" && onTasks != null) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onMembership) { Text("开通会员") }
                    TextButton(onClick = onTasks) { Text("做任务领算力") }
                }
            }
        }
        val error = actionError.value.ifBlank { pager.error }
        if (error.isNotBlank()) item { Text(error, color = mutedWhite) }
        if (kind == "notifications" && selectedGroup == null) {
            items(noticeGroups.size) { index ->
                with(ServerRecordsCategoryItem(noticeGroups, pager.rows, pager, group)) { Content(index) }
            }
        } else {
            if (visible.isEmpty() && pager.hasLoaded && !pager.busy) {
                item {
                    if (kind == "notifications") NoticeEmptyState(Modifier.fillMaxWidth().height(240.dp))
                    else Text("暂无记录", color = mutedWhite)
                }
            }
            val content = ServerRecordsItemContent(
                visible, kind, pager.busy, actionBusy, actionError, scope, pager, server, onAuthor, notice, onPublish, onCreate,
            )
            items(visible.size, key = { visible[it].optString("id") }) { index -> content(this, index) }
        }
        item { with(ServerRecordsLoadMoreItem(pager, actionBusy)) { Content() } }
    }
}
