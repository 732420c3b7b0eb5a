/*
 * The rows of the order list: the refresh header, the auto-renew management entry, the lookup
 * form and its message, the looked-up and listed order cards, the empty text, the load error with
 * its retry, and the load-more footer. busy is the payment screen's busy flag: while it is set no
 * action starts.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.Coral as coral
import com.altanex.comic.ui.theme.MutedWhite as mutedWhite
import org.json.JSONObject

@Composable
internal fun LazyItemScope.RefreshHeader(busy: Boolean, pager: ServerPagedRows, onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(if (pager.busy) "正在同步订单…" else "仅显示本账号的订单", color = mutedWhite, fontSize = 12.sp)
        TextButton(onClick = onRefresh, enabled = !busy && !pager.busy, modifier = Modifier.testTag("server-orders-refresh")) { Text("刷新") }
    }
}

@Composable
internal fun LazyItemScope.CloseButton(busy: Boolean, onClick: () -> Unit) {
    OrderOutlineAction("管理自动续费", !busy, onClick, Modifier.fillMaxWidth().testTag("server-orders-subscriptions"))
}

@Composable
internal fun LazyItemScope.LookupSearchBar(busy: Boolean, lookupId: String, onLookupId: (String) -> Unit, focus: FocusManager, onLookup: () -> Unit) =
    ServerLookupFormItem(busy, lookupId, onLookupId, focus, onLookup).content(this)

@Composable
internal fun LazyItemScope.MessageBanner(message: String) = ServerLookupMessageItem(message).content(this)

@Composable
internal fun LazyItemScope.LookupRecordItem(accountKey: String, record: JSONObject, busy: Boolean, onChanged: (JSONObject, Boolean) -> Unit, onManage: (() -> Unit)?) =
    ServerFoundOrderItem(accountKey, record, busy, onChanged, onManage ?: {}).content(this)

@Composable
internal fun LazyItemScope.OrderRecordItem(accountKey: String, record: JSONObject, busy: Boolean, onChanged: (JSONObject, Boolean) -> Unit, onManage: (() -> Unit)?) =
    ServerOrderItem(accountKey, record, busy, onChanged, onManage ?: {}).content(this)

@Composable
internal fun LazyItemScope.EmptyOrdersMessage() = Text("暂无订单", color = mutedWhite, fontSize = 13.sp)

@Composable
internal fun LazyItemScope.ErrorBanner(pager: ServerPagedRows, busy: Boolean) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(pager.error, Modifier.weight(1f), color = coral, fontSize = 12.sp)
        TextButton(onClick = pager::retry, enabled = !busy && !pager.busy) { Text("重试") }
    }
}

@Composable
internal fun LazyItemScope.PagerFooter(pager: ServerPagedRows, busy: Boolean) = ServerLoadMore(pager, !busy)
