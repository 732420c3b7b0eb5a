/*
 * The pieces the notice screens are built from: the local inbox header, type banner and empty
 * state; the demo inbox's click actions; the fixed notice
 * detail page's header, body and action; and the server inbox rows' read, delete, author and
 * preview actions.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.InkPill
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.components.RoundIconButton
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Back button and title on the left; the right label switches select mode on and off. */
@Composable
internal fun notificationsHeader(selectMode: Boolean, onSelectModeChange: (Boolean) -> Unit, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIconButton(Icons.AutoMirrored.Rounded.ArrowBack, "返回", onBack)
            Text("消息中心", color = paperWhite, style = MaterialTheme.typography.headlineMedium)
        }
        Text(
            if (selectMode) "完成" else "全部已读",
            modifier = Modifier.clickable { onSelectModeChange(!selectMode) }.padding(8.dp),
            color = mutedWhite,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/** One pill per notice type; the selected one matches currentSelection exactly. */
@Composable
internal fun notificationsBanner(currentSelection: String, onSelectionChange: (String) -> Unit) {
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        listOf("全部", "创作", "互动", "系统").forEach { label ->
            InkPill(label, currentSelection == label) { onSelectionChange(label) }
        }
    }
}

@Composable
internal fun notificationsEmptyContent() {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Outlined.NotificationsNone, null, Modifier.size(40.dp), tint = dimWhite)
        Text("暂无消息", color = mutedWhite, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Opens one category of the demo inbox. */
internal class CategoryClick(
    private val category: String,
    private val group: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        group.value = category
    }
}

/** The delete button of a demo content card: removes the notice from the session. */
internal class OpenContentNotice(
    private val session: VirtualSession,
    private val notice: VirtualNotice,
) : () -> Unit {
    override fun invoke() = session.deleteNotice(notice.id)
}

/** The delete button of a demo interaction card: removes the notice from the session. */
internal class OpenInteractionNotice(
    private val session: VirtualSession,
    private val notice: VirtualNotice,
) : () -> Unit {
    override fun invoke() = session.deleteNotice(notice.id)
}

/** Marks a demo interaction notice read and shows it. */
internal class SelectInteractionNotice(
    private val session: VirtualSession,
    private val notice: VirtualNotice,
    private val selected: MutableState<VirtualNotice?>,
) : () -> Unit {
    override fun invoke() {
        session.markRead(notice.id)
        selected.value = notice
    }
}

@Composable
internal fun NoticeHeader(onBack: () -> Unit) {
    DetailTopBar(title = "消息详情", onBack = onBack)
}

@Composable
internal fun NoticeBody(notice: Triple<String, String, String>) {
    ProCard { NoticeDetailProCardContent(notice)(this) }
}

@Composable
internal fun NoticeAction(index: Int, onAction: () -> Unit) {
    ProActionButton(
        when (index) {
            0 -> "查看生成记录"
            1, 3 -> "查看相关主页"
            2 -> "前往任务中心"
            else -> "我知道了"
        },
        onAction,
    )
}

/** Delete for a server interaction notice. */
internal fun postAction(
    server: ServerSession,
    row: JSONObject,
    busy: Boolean,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    pager: ServerPagedRows,
): () -> Unit = DeleteNotificationAction(server, row, busy, scope, actionBusy, actionError, pager)

/** Delete for a server content notice. */
internal fun readAction(
    server: ServerSession,
    row: JSONObject,
    busy: Boolean,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    pager: ServerPagedRows,
): () -> Unit = DismissNotificationAction(server, row, busy, scope, actionBusy, actionError, pager)

/** Marks a server interaction notice read, then opens its author (follows) or the notice. */
internal fun authorAction(
    server: ServerSession,
    row: JSONObject,
    onAuthor: (String) -> Unit,
    notice: MutableState<JSONObject?>,
    busy: Boolean,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    pager: ServerPagedRows,
): () -> Unit = MarkReadAndShowAuthorAction(server, row, onAuthor, notice, busy, scope, actionBusy, actionError, pager)

/** Marks a server notice read, then opens it. */
internal fun noticeAction(
    server: ServerSession,
    row: JSONObject,
    notice: MutableState<JSONObject?>,
    busy: Boolean,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    pager: ServerPagedRows,
): () -> Unit = MarkReadAndShowNoticeAction(server, row, notice, busy, scope, actionBusy, actionError, pager)

internal fun avatarContent(row: JSONObject): @Composable () -> Unit = { ServerRecordsAvatarPreview(row)() }

internal fun postContent(row: JSONObject): @Composable () -> Unit = { ServerRecordsMediaPreview(row)() }

/** A record card's body: daily tasks get their claim row; other records their title and date. */
@Composable
internal fun ColumnScope.proCardBody(
    kind: String,
    row: JSONObject,
    onPublish: (() -> Unit)?,
    busy: Boolean,
    actionBusy: MutableState<Boolean>,
    actionError: MutableState<String>,
    scope: CoroutineScope,
    pager: ServerPagedRows,
    server: ServerSession,
    onCreate: () -> Unit,
) {
    if (kind == "daily") {
        ServerRecordsDailyContent(kind, row, onPublish, onCreate, busy, actionBusy, actionError, scope, pager, server)
    } else {
        Text(label(row, "title"), color = paperWhite)
        Text(serverDate(label(row, "created_at")), color = mutedWhite)
    }
}
