/*
 * Shows a screen for managing auto-renew subscriptions that are backed by a
 * ServerSubscriptionFlow. It loads once per flow, then lists the flow's records, any pending body
 * and its error. It also runs two server paths: signing and paying a contract through a payment
 * sheet, and cancelling a record through a confirm dialog. Most screen state is remembered per
 * flow, so a new flow instance resets it. Every server call goes through the local action helper,
 * which lets only one run at a time. The helpers at the end turn contract and record JSON into
 * price, period, date and status text.
 */
package com.altanex.comic.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSubscriptionFlow
import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * The sheet opens while agreement holds a payload whose contract, providerPayload,
 * providerRequestId and memberKey fields are all read on confirm. The sdk callback takes the
 * provider payload and must return a JSON string with a status field.
 */
@Composable
fun ServerSubscriptionsManager(
    flow: ServerSubscriptionFlow,
    onBack: () -> Unit,
    onEntitlementsChanged: suspend () -> Unit,
    sdk: suspend (String) -> String,
    initialMessage: String = "",
) {
    val scope = rememberCoroutineScope()
    // Keying these states on flow discards busy, message, sheet and dialog state when a different
    // flow is passed in.
    val busy = remember(flow) { mutableStateOf(false) }
    val message = remember(flow) { mutableStateOf(initialMessage) }
    val loaded = remember(flow) { mutableStateOf(false) }
    val agreement = remember(flow) { mutableStateOf<JSONObject?>(null) }
    val agreed = remember(flow) { mutableStateOf(false) }
    val canceling = remember(flow) { mutableStateOf<JSONObject?>(null) }
    // It has no key and is saveable, so it survives recreation and flow changes. It is replaced
    // only after flow.cancel returns normally, so a failed cancel is retried with the same value.
    val cancelKey = rememberSaveable { mutableStateOf(UUID.randomUUID().toString()) }

    // Runs one server action at a time; failures are shown in the message line.
    fun action(block: suspend () -> Unit) {
        // Busy is set synchronously before launching, so a second tap in the same frame is dropped
        // instead of starting a parallel call.
        if (busy.value) return
        busy.value = true
        // Clearing the message also matters for the empty-list condition below, which hides the
        // empty prompt whenever a message is shown.
        message.value = ""
        scope.launch {
            try {
                // The owner check runs before every block; if it throws, the block is skipped and
                // the exception text becomes the message.
                flow.verifyOwner()
                block()
            } catch (e: CancellationException) {
                // Coroutine cancellation, such as the screen leaving composition, is rethrown so
                // it is never shown as a failure.
                throw e
            } catch (e: Exception) {
                message.value = e.message ?: "原签约结果待核对，请稍后查询"
            } finally {
                // Clearing busy in finally re-enables buttons, back and dismiss after success,
                // failure or cancellation alike.
                busy.value = false
            }
        }
    }

    // The initial load runs once per flow. Loaded is set in finally even on failure, but the
    // failure message then keeps the empty prompt hidden.
    LaunchedEffect(flow) {
        try {
            flow.refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = e.message ?: "协议暂未更新"
        } finally {
            loaded.value = true
        }
    }
    // Back closes an open payment sheet first and leaves the screen only when no sheet is open; it
    // does nothing while an action runs.
    BackHandler { if (!busy.value) { if (agreement.value != null) agreement.value = null else onBack() } }
    Column(Modifier.fillMaxSize().testTag("subscription-manager")) {
        DetailTopBar(
            "自动续费管理",
            { if (!busy.value) onBack() },
            "刷新",
            {
                // A manual refresh goes through action, so it gets the owner check and the busy
                // gate that the initial load skips.
                action {
                    flow.refresh()
                    loaded.value = true
                }
            },
        )
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { SettingsRiskNotice() }
            if (flow.error.isNotBlank()) item { ErrorNotice(flow) }
            if (flow.pendingBody != null) item { PendingBodyCard(busy, message, scope, flow) }
            // The empty prompt needs four conditions: the first load has finished, there are no
            // records, nothing is pending and no message is showing. For example, a load that
            // fails with an error message shows that message instead of the prompt.
            if (loaded.value && flow.records.isEmpty() && flow.pendingBody == null && message.value.isBlank()) {
                item { EmptySubscriptionPrompt() }
            }
            for (record in flow.records) {
                // The record id is the item key, so ids must be unique; LazyColumn rejects
                // duplicate keys.
                item(key = record.getString("id")) {
                    SubscriptionRecordItem(record, agreed, agreement, busy, cancelKey, canceling, message, scope, flow, onEntitlementsChanged)(this)
                }
            }
            if (message.value.isNotBlank()) item { MessageNotice(message) }
        }
    }
    agreement.value?.let { payload ->
        val contract = payload.getJSONObject("contract")
        SubscriptionPaymentSheet(
            contract = contract,
            firstRenewal = contract.optString("firstRenewalAt"),
            agreed = agreed.value,
            onAgreement = { if (!busy.value) agreed.value = it },
            verifying = busy.value,
            message = message.value,
            onDismiss = { if (!busy.value) agreement.value = null },
            onConfirm = {
                if (agreed.value) action {
                    // Any exception from the sdk call or the JSON parse becomes "failed". A reply
                    // with no status field yields an empty string, which takes the non-paid
                    // branch.
                    val status = runCatching { JSONObject(sdk(payload.getString("providerPayload"))).optString("status") }
                        .getOrDefault("failed")
                    if (status == "paid") {
                        // On payment, a one-item subscriptions view is built from the contract id,
                        // the provider request id and the contract's package code, then committed
                        // under the payload's memberKey.
                        val view = JSONObject().put("subscriptions", JSONArray().put(JSONObject()
                            .put("contractId", contract.getString("id"))
                            .put("providerTransactionId", payload.getString("providerRequestId"))
                            .put("latestPlan", JSONObject().put("providerProductCode", contract.getString("packageCode"))))).toString()
                        val snapshot = flow.commit(view, payload.getString("memberKey"))
                        // Entitlements are reloaded only if the committed snapshot has a record in
                        // ACTIVE or CANCELLING; otherwise the user is told the transaction is
                        // still being confirmed.
                        message.value = if (snapshot.records.any { it.getString("state") in setOf("ACTIVE", "CANCELLING") }) {
                            onEntitlementsChanged()
                            "自动续费已开通，首期权益已入账"
                        } else {
                            "交易确认中，稍后刷新查看"
                        }
                        agreement.value = null
                        agreed.value = false
                    } else {
                        // Every non-paid status discards the pending payload and closes the sheet.
                        // Only an exact "cancelled" status gets the no-charge message; "failed"
                        // and others get the retry message.
                        flow.cancelPending(payload)
                        agreement.value = null
                        agreed.value = false
                        message.value = if (status == "cancelled") "已取消，未扣款" else "调起暂未完成，可稍后重试"
                    }
                }
            },
        )
    }
    canceling.value?.let { record ->
        LanhuConfirmDialog(
            title = "取消自动续费？",
            message = "取消后将停止后续续费。已支付权益不会提前失效，已派发的原周期交易仍需核对。",
            confirmLabel = "确认取消",
            dismissLabel = "继续保留",
            onConfirm = {
                if (!busy.value) {
                    // The dialog is closed before the action starts, so a failed cancel reports
                    // through the message line rather than by reopening the dialog.
                    canceling.value = null
                    action {
                        flow.cancel(record.getString("id"), cancelKey.value)
                        cancelKey.value = UUID.randomUUID().toString()
                        onEntitlementsChanged()
                        message.value = "已取消自动续费，已完成支付的原权益仍按期限保留。"
                    }
                }
            },
            onDismiss = { if (!busy.value) canceling.value = null },
        )
    }
}

/**
 * Adapts a contract to MembershipPaymentSheet with Alipay as the only method. While verifying,
 * confirm is disabled and its label changes. The price and period in the agreement text come from
 * the helpers below.
 */
@Composable fun SubscriptionPaymentSheet(
    contract: JSONObject,
    firstRenewal: String,
    agreed: Boolean,
    onAgreement: (Boolean) -> Unit,
    verifying: Boolean,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val price = subscriptionPrice(contract)
    val period = subscriptionPeriod(contract)
    MembershipPaymentSheet(
        payment = "支付宝支付",
        agreed = agreed,
        onAgreement = onAgreement,
        button = if (verifying) "正在核对签约…" else "¥$price   签约并支付",
        onConfirm = onConfirm,
        onDismiss = onDismiss,
        enabled = !verifying,
        paymentMethods = setOf("支付宝支付"),
        onPayment = {},
        agreement = "我同意开通${contract.getString("title")}，首次支付¥$price，之后${period}自动扣款¥$price。预计下次续费${subscriptionDate(firstRenewal)}；可在「我的订单 → 自动续费管理」中取消，已支付权益有效期不变。",
        message = message,
        tagPrefix = "subscription",
    )
}

/**
 * Wraps content in a full-width rounded card with a gradient, an inset edge, a thin border and
 * 16dp padding.
 */
@Composable internal fun SubscriptionCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier.fillMaxWidth().clip(shape).background(Brush.linearGradient(listOf(inkSurface, inkSurface.copy(alpha = 0.78f)))).designInsetGlassEdge()
            .border(0.5.dp, inkLine, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * Lets each record expand to show its renewal cycles. The open state is saved per record id, so it
 * survives recreation and stays with the right record.
 */
@Composable internal fun SubscriptionCycles(record: JSONObject) {
    val id = record.getString("id")
    val show = rememberSaveable(id) { mutableStateOf(false) }
    val cycles = record.getJSONArray("cycles")
    // With no cycles, neither the toggle nor the list is drawn.
    if (cycles.length() == 0) return
    TextButton(
        onClick = { show.value = !show.value },
        modifier = Modifier.heightIn(min = 36.dp).testTag("subscription-periods-$id"),
        contentPadding = PaddingValues(0.dp),
    ) { Text(if (show.value) "收起续费记录" else "查看续费记录", color = cyan, fontSize = 12.sp) }
    if (show.value) {
        Column(
            Modifier.fillMaxWidth().background(inkBlack.copy(alpha = 0.35f), RoundedCornerShape(12.dp)).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (index in 0 until cycles.length()) {
                val item = cycles.getJSONObject(index)
                val number = item.optInt("cycle_index")
                // Cycle index 0, or a missing index, is labelled as the first signing; index 2
                // becomes "第3期".
                val label = if (number == 0) "首期签约" else "第${number + 1}期"
                // Any state not listed here, including a missing one, shows the to-be-checked
                // label.
                val status = when (item.optString("state")) {
                    "PAID" -> "已支付"
                    "WAITING_INITIAL" -> "待支付"
                    "PLANNED" -> "待续费"
                    "MISSED" -> "未扣款"
                    "CANCELLED", "CLOSED" -> "已关闭"
                    else -> "待核对"
                }
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(Modifier.fillMaxWidth()) { Text(label, Modifier.weight(1f), color = paperWhite, fontSize = 12.sp); Text(status, color = mutedWhite, fontSize = 12.sp) }
                    Text("${subscriptionDate(item.optString("coverage_start"))} — ${subscriptionDate(item.optString("coverage_end"))}", color = mutedWhite, fontSize = 11.sp, lineHeight = 17.sp)
                    // The amount is shown only when amount_cents is numeric; 1990 cents is shown
                    // as ¥19.9.
                    if (item.opt("amount_cents") is Number) Text("¥${BigDecimal.valueOf(item.getLong("amount_cents"), 2).stripTrailingZeros().toPlainString()}", color = paperWhite, fontSize = 13.sp)
                }
            }
        }
    }
}

/**
 * Converts cents to yuan and drops trailing zeros: 1500 gives "15", 1990 gives "19.9".
 */
fun subscriptionPrice(contract: JSONObject) = BigDecimal.valueOf(contract.getLong("amountCents"), 2).stripTrailingZeros().toPlainString()
/**
 * Any periodType other than MONTH is shown as every 30 days.
 */
fun subscriptionPeriod(contract: JSONObject) = if (contract.getString("periodType") == "MONTH") "每月" else "每30天"
/**
 * Expects an ISO-8601 instant such as one ending in Z, and formats it as a calendar date in
 * Asia/Shanghai (UTC+8). An instant at 16:30 UTC therefore falls on the next day. Blank or
 * malformed input gives the pending placeholder.
 */
fun subscriptionDate(value: String) = try {
    Instant.parse(value).atZone(ZoneId.of("Asia/Shanghai")).format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))
} catch (e: Throwable) { "待确认" }
/**
 * Unknown or missing states fall back to the first-signing-pending label.
 */
fun subscriptionStatus(record: JSONObject) = when (record.optString("state")) {
    "ACTIVE" -> "自动续费中"
    "CANCELLING" -> "取消确认中"
    "CANCELLED" -> "已取消自动续费"
    "PAUSED" -> "续费已暂停"
    else -> "首期签约待确认"
}
