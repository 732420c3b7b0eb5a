/*
 * Lets a signed-in user file a personal-information request against the current server and browse
 * earlier requests. Form fields live in state keyed by the server address plus the profile id, so
 * a different account or server starts a fresh form. Every edit and every submission first
 * re-checks that key against the live session. A successful submit stores the returned ticket's
 * id, and while that id is set, ServerTicketDetail replaces the whole screen until its back action
 * clears it. Below the form, a paged list from the same endpoint shows past requests and loads
 * more pages on demand.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.ProTextField
import com.altanex.comic.ui.components.SectionPanel
import com.altanex.comic.ui.components.SelectablePill
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A top-level constant shown under the acknowledgement checkbox every time the form is drawn.
 */
const val privacyRequestNotice =
    "申请由运营方核验并处理，提交不会自动删除账号、导出资料或退款。请勿填写密码、验证码、密钥或完整证件号码。"

/**
 * Any code outside the five known kinds falls back to the generic label, including the empty
 * string that optString yields for a missing field.
 */
fun privacyRequestKind(value: String): String = mapOf(
    "ACCESS" to "访问个人信息",
    "EXPORT" to "获取副本",
    "DELETE" to "删除账号 / 信息",
    "CORRECT" to "更正信息",
    "WITHDRAW" to "撤回同意"
)[value] ?: "个人信息申请"

@Composable
fun ServerPrivacyRequestsScreen(
    onBack: () -> Unit,
    onLogin: () -> Unit
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    // Form state is tied to the server and account it was opened for.
    val sessionKey = "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}"
    // The default kind is DELETE, so the deletion confirmation field shows on first open.
    var kind by rememberSaveable(sessionKey) { mutableStateOf("DELETE") }
    var detail by rememberSaveable(sessionKey) { mutableStateOf("") }
    var confirmation by rememberSaveable(sessionKey) { mutableStateOf("") }
    var correctionValue by rememberSaveable(sessionKey) { mutableStateOf("") }
    // acknowledge, message and ticket use plain remember, so unlike the saveable fields they are
    // lost when the activity is recreated; the checkbox must then be ticked again.
    var acknowledge by remember(sessionKey) { mutableStateOf(false) }
    var message by remember(sessionKey) { mutableStateOf("") }
    var ticket by remember(sessionKey) { mutableStateOf<JSONObject?>(null) }
    // Set while a request is being filed, so a second tap files nothing.
    var submitting by remember(sessionKey) { mutableStateOf(false) }
    // Because ticketId is saveable, an open ticket detail reopens after recreation; a blank value
    // means the form and list are shown.
    var ticketId by rememberSaveable(sessionKey) { mutableStateOf("") }
    // rows, hasMore, loading and actionLoading from this object drive the list items and the
    // button spinners below.
    val list = rememberServerPagedRows(
        session,
        "/api/client/privacy-requests",
        pageSize = 20,
        responseItems = "items"
    )
    // Fails when the signed-in account no longer matches the one the form belongs to.
    fun current() {
        // Each callback captures the sessionKey from its composition. If the form was built for
        // profile id 7 and the session now reports id 9, or the user has signed out, check throws
        // IllegalStateException with this message.
        check(session.loggedIn && sessionKey == "${session.baseUrl}|${session.profile?.optString("id").orEmpty()}") { "登录账号已改变，请重新操作" }
    }
    // An edit to a form whose account has changed is dropped and the check message shown.
    fun edit(change: () -> Unit) {
        runCatching { current() }.onSuccess { change() }.onFailure { message = it.message.orEmpty() }
    }

    // While a ticket is open, only the detail view is composed and the function returns. Clearing
    // ticketId on back brings the list back and calls refreshLoaded on it.
    if (ticketId.isNotBlank()) {
        ServerTicketDetail(
            kind = "privacy-requests",
            id = ticketId,
            onBack = {
                ticketId = ""
                list.refreshLoaded()
            },
            onLogin = onLogin
        )
        return
    }
    Column(Modifier.fillMaxSize().imePadding()) {
        DetailTopBar("个人信息申请", onBack, actionLabel = "刷新", onAction = list::refresh)
        // Signed-out users get only the top bar and a login button. Column is inline, so this
        // return leaves the whole composable.
        if (!session.loggedIn) {
            ProActionButton("登录后查看与提交申请", onLogin)
            return
        }
        LazyColumn(
            modifier = Modifier.weight(1f).testTag("privacy-request-list"),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The form is the first lazy item and has a fixed key, so it keeps its place as rows
            // arrive.
            item(key = "request-form") {
                SectionPanel("提交申请") {
                    FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Switching kind does not clear text typed into fields that become hidden,
                        // and that text is still sent on submit.
                        listOf("DELETE", "EXPORT", "ACCESS", "CORRECT", "WITHDRAW").forEach { value ->
                            SelectablePill(
                                text = privacyRequestKind(value),
                                selected = kind == value,
                                onClick = { edit { kind = value } }
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Optional or not, the submit button stays disabled while detail is blank.
                    // Input is limited to 1000 characters.
                    ProTextField(detail, { edit { detail = it } }, "影响范围或证件号后四位（选填）", minLines = 2, maxLength = 1000)
                    if (kind == "DELETE") {
                        Spacer(Modifier.height(8.dp))
                        // The submit button only enables when the trimmed text equals the exact
                        // phrase in the label, so surrounding spaces are tolerated.
                        ProTextField(confirmation, { edit { confirmation = it } }, "输入“确认删除”", maxLength = 20)
                    }
                    if (kind == "CORRECT") {
                        Spacer(Modifier.height(8.dp))
                        // The field must be non-blank before a CORRECT request can be submitted.
                        ProTextField(correctionValue, { edit { correctionValue = it } }, "需要更正为", maxLength = 254)
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(acknowledge, { edit { acknowledge = it } }, modifier = Modifier.testTag("privacy-request-acknowledge"))
                        Text("我理解提交不会自动删除或导出资料", style = MaterialTheme.typography.bodySmall)
                    }
                    Text(privacyRequestNotice, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // Example: with kind EXPORT, the box ticked and a non-blank detail, the button
                    // enables, and the confirmation and correction fields are ignored.
                    ProActionButton(
                        "提交申请",
                        {
                            // The session is checked before the request and again after the
                            // response. If the account changed mid-flight, the ticket is discarded
                            // and the check message is shown. A response without data or ticket
                            // throws JSONException, which also reaches onFailure.
                            if (submitting) return@ProActionButton
                            submitting = true
                            scope.launch {
                                runCatching {
                                    current()
                                    // All fields are sent, trimmed, whatever the kind;
                                    // confirmationText and desiredValue may be empty strings.
                                    session.api().requestWrite(
                                        "POST",
                                        "/api/client/privacy-requests",
                                        mapOf(
                                            "kind" to kind,
                                            "detail" to detail.trim(),
                                            "confirmationText" to confirmation.trim(),
                                            "desiredValue" to correctionValue.trim(),
                                            "acknowledgeManualReview" to acknowledge
                                        )
                                    ).getJSONObject("data").getJSONObject("ticket")
                                        .also { current() }
                                }.onSuccess {
                                    // Setting ticketId switches to the detail view on the next
                                    // composition. The cleared fields give a fresh form on return,
                                    // and kind stays as chosen.
                                    ticket = it
                                    ticketId = it.optString("id")
                                    detail = ""
                                    confirmation = ""
                                    acknowledge = false
                                    list.refresh()
                                }.onFailure { message = it.message ?: "申请失败" }
                                submitting = false
                            }
                        },
                        Modifier.fillMaxWidth(),
                        enabled = acknowledge && detail.isNotBlank() && (kind != "DELETE" || confirmation.trim() == "确认删除") &&
                            (kind != "CORRECT" || correctionValue.isNotBlank()),
                        loading = list.busy || submitting
                    )
                    // The colour follows the text: a message containing the failure word, as the
                    // fallback does, is shown in the error colour; any other message uses the
                    // primary colour.
                    if (message.isNotBlank()) {
                        Text(
                            message,
                            color = if (message.contains("失败")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }
            // Each row must carry an id, because getString throws JSONException otherwise. A tap
            // sets ticketId and opens that request's detail view.
            items(list.rows, key = { it.getString("id") }) { row ->
                Column(
                    Modifier.fillMaxWidth().clickable { ticketId = row.optString("id") },
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(privacyRequestKind(row.optString("kind")), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // The chip's onClick does nothing, so it only displays the raw status
                        // string.
                        AssistChip(label = { Text(row.optString("status")) }, onClick = {})
                    }
                    Text(row.optString("rightText"), maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // An absent timestamp shows as an empty string, because optString returns ""
                    // for missing keys.
                    Text(
                        "提交：${row.optString("submittedAt")}  更新：${row.optString("updatedAt")} · 最近互动：${row.optString("lastSubmittedAt")}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // This item is always present but stays empty once hasMore is false.
            item(key = "load-more") {
                if (list.hasMore) {
                    ProActionButton("加载更多", list::more, Modifier.fillMaxWidth(), loading = list.busy)
                }
            }
        }
    }
}
