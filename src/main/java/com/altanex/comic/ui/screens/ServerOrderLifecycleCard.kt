/*
 * Renders one server-side payment order as a card and lets the user refresh it, query its payment
 * status, close it or continue paying it. The card starts from the `record` passed in. Once a
 * detail fetch fills `state`, the card prefers the fetched `payment` object when its version is at
 * least the record's. Per-order UI state is keyed on account and order id, so switching either
 * starts from fresh state. Every network action goes through `runPaymentAction` with the shared
 * `busyState` and reports updates back through `onChanged`, and while an order is closing, a
 * lifecycle-bound loop re-fetches it every 30 seconds.
 */
package com.altanex.comic.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.model.PaymentStatusLabels
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.dimWhite
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.inkLine
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite
import org.json.JSONObject
import java.math.BigDecimal
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * `record` is the order as the parent list knows it, and `parentBusy` blocks actions while the
 * parent works. `onChanged` is handed to every refresh, close and pay call. `onManageSubscription`
 * is optional, and its button only appears for automatic billing when it is non-null.
 */
@Composable
fun ServerOrderLifecycleCard(
    record: JSONObject,
    accountKey: String,
    parentBusy: Boolean,
    onChanged: (JSONObject) -> Unit,
    onManageSubscription: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val session = ServerSession.get(context)
    val scope = rememberCoroutineScope()
    val orderId = record.getString("id")
    // The id is URL-encoded so that reserved characters in it cannot split or alter the path. Note
    // that URLEncoder applies form encoding, so a space becomes '+'.
    val encodedId = URLEncoder.encode(orderId, "UTF-8")
    val pathPrefix = "/api/client/payments/$encodedId"
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both values are wrapped with rememberUpdatedState because the polling effect below outlives
    // recompositions. It must see the latest busy flag and callback without being restarted.
    val currentParentBusy by androidx.compose.runtime.rememberUpdatedState(parentBusy)
    val currentOrderChanged by androidx.compose.runtime.rememberUpdatedState(onChanged)
    // Holds the last detail response and stays null until the first fetch. It decides the refresh
    // button's label and whether the detail section is shown at all.
    val state = remember(accountKey, orderId) { mutableStateOf<JSONObject?>(null) }
    val busyState = remember(accountKey, orderId) { mutableStateOf(false) }
    val messageState = remember(accountKey, orderId) { mutableStateOf("") }
    val confirmCloseState = remember(accountKey, orderId) { mutableStateOf(false) }
    val confirmPayState = remember(accountKey, orderId) { mutableStateOf(false) }
    // This is saveable, unlike its neighbours, so a pending "close result unknown" flag survives
    // recreation. While it is set, the pay and close buttons stay disabled.
    val closeUncertainState = rememberSaveable(accountKey, orderId) { mutableStateOf(false) }
    val closeRefreshFailedState = remember(accountKey, orderId) { mutableStateOf(false) }
    // The key is generated once per account and order, then saved across recreation. Every close
    // attempt on this card therefore passes `closeOrder` the same value.
    val closeAttemptKey = rememberSaveable(accountKey, orderId) { UUID.randomUUID().toString() }
    val refundExpandedState = remember(accountKey, orderId) { mutableStateOf(false) }
    val latest = state.value
    val discoveredOrder = latest?.optJSONObject("payment")
    // Newer-or-equal wins. With record version 3 and fetched version 3, the fetched object is
    // used. If the fetched version is 2, the record is used. A missing version reads as 0, so a
    // fetched payment without one only wins when the record also lacks one.
    val current = if (discoveredOrder != null &&
        discoveredOrder.optLong("version") >= record.optLong("version")
    ) {
        discoveredOrder
    } else {
        record
    }
    val permissions = latest?.optJSONObject("permissions")
    // Review mode is entered if any of three sources flags it. The order objects use the
    // snake_case key, while the detail response uses camelCase at its top level. Once review mode
    // is set, it hides the close, pay and status messages.
    val lateReview = record.optBoolean("late_payment_review") ||
        current.optBoolean("late_payment_review") ||
        state.value?.optBoolean("latePaymentReview") == true
    val busy = busyState.value
    val actionEnabled = !busy && !parentBusy
    // Only these two billing kinds count as automatic. For them the duration text is replaced by
    // the signed cycle, and the subscription button can appear.
    val automaticPayment = current.optString("billing_kind") in setOf("ALIPAY_SIGN_PAY", "ALIPAY_CYCLE")
    // Presentation is read from the fetched payment whenever one exists, even when `current` fell
    // back to the record because the fetched version was older.
    val presentation = serverOrderPresentation(discoveredOrder ?: current)
    // This is true only when a `presentation` key is present but could not be turned into a value.
    // In that state, continuing payment is blocked both at the button and at the dialog.
    val presentationUnknown = (discoveredOrder ?: current).has("presentation") && presentation == null
    // A missing `credit_amount` shows as a placeholder rather than 0, so the user never sees a
    // zero grant that the server did not state.
    val coinsPerPeriod = if (current.has("credit_amount")) current.optLong("credit_amount").toString() else "待核对"
    // This text is used only in the pay-confirmation dialog. For example, a monthly presentation
    // with credit_amount 100 and periodMonths 12 gives "每月发放 100 算力 · 共 12 个月". A non-FREE tier
    // then adds a membership line, with either the signed cycle or duration_days.
    val grantText = buildString {
        if (presentation?.monthly == true) {
            append("每月发放 $coinsPerPeriod 算力 · 共 ${presentation.periodMonths} 个月")
        } else {
            append("到账算力：$coinsPerPeriod")
            if (presentation == null) append("\n原订单发放方式待核对")
        }
        if (current.optString("tier") == "FREE") {
            append(" · 纯算力充值")
        } else {
            append("\n会员：${MembershipCatalog.normalize(current.optString("tier"))}")
            if (automaticPayment) append(" · 按原签约周期") else {
                append(" · 有效 ${if (current.has("duration_days")) current.optInt("duration_days").toString() else "待核对"} 天")
            }
        }
    }
    // The amount is kept in integer cents and scaled by two decimal places, so there is no
    // floating-point rounding. For example, 1999 becomes "19.99", and a missing amount becomes
    // "0.00".
    val amountText = BigDecimal.valueOf(current.optLong("amount_cents"), 2).toPlainString()
    val statusText = current.optString("status")
    val closingProcess = PaymentStatusLabels.closing(statusText, current.optString("close_state"))
    // Order matters here: review overrides everything, and closing overrides the raw status. For
    // instance, a PENDING order that is closing shows cyan, not the pending gold.
    val statusColor = when {
        lateReview -> coral
        closingProcess -> cyan
        statusText == "PAID" -> cyan
        statusText == "PENDING" -> Color(0xFFE7C994)
        else -> mutedWhite
    }

    // Because closingProcess is a key, polling starts when the order enters closing and is
    // cancelled as soon as it leaves. repeatOnLifecycle stops the loop below STARTED and restarts
    // it on return. Since the delay comes first, the first poll happens 30 seconds after each
    // start. A tick that finds either busy flag set is skipped, not retried early.
    LaunchedEffect(accountKey, orderId, closingProcess, lifecycleOwner) {
        if (!closingProcess) return@LaunchedEffect
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                kotlinx.coroutines.delay(30_000L)
                if (busyState.value || currentParentBusy) continue
                refreshOrder(pathPrefix, session, accountKey, state, closeUncertainState, closeRefreshFailedState, currentOrderChanged)
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Brush.linearGradient(listOf(inkSurface, inkSurface.copy(alpha = 0.78f))))
            .designInsetGlassEdge()
            .border(0.5.dp, inkLine, RoundedCornerShape(18.dp))
            .padding(16.dp)
            .testTag("server-order-card-$orderId"),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The title falls back to a generic label when absent and is capped at two lines.
            Text(
                text = current.optString("title", "订单"),
                modifier = Modifier.weight(1f),
                color = paperWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The badge shows the review text in place of the status label whenever review mode is
            // on.
            Text(
                text = if (lateReview) "待人工核对" else PaymentStatusLabels.label(statusText, current.optString("close_state")),
                modifier = Modifier
                    .background(statusColor.copy(alpha = 0.10f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp)
                    .testTag("server-order-status-$orderId"),
                color = statusColor,
                fontSize = 11.sp,
            )
        }

        // This row shows the tier and grant summary on the left and the yuan amount on the right.
        // Duration days are only appended for non-FREE orders that are not on automatic billing.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Bottom,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = if (current.optString("tier") == "FREE") "算力充值" else MembershipCatalog.normalize(current.optString("tier")),
                    color = mutedWhite,
                    fontSize = 12.sp,
                )
                Text(
                    text = buildString {
                        append(if (current.has("credit_amount")) "${current.optLong("credit_amount")} 算力" else "算力待核对")
                        if (automaticPayment) append(" · 签约周期") else if (current.optString("tier") != "FREE" && current.has("duration_days")) append(" · ${current.optInt("duration_days")} 天")
                    },
                    color = paperWhite,
                    fontSize = 13.sp,
                )
            }
            Text("¥", color = paperWhite, fontSize = 15.sp, modifier = Modifier.padding(end = 3.dp, bottom = 3.dp))
            Text(amountText, color = paperWhite, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        }

        // The review banner names the provider for ALIPAY and WECHAT and falls back to a generic
        // platform name for anything else.
        if (lateReview) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(coral.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
                    .border(0.5.dp, coral.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("server-order-review-$orderId"),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("支付结果待人工核对", color = coral, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(
                    text = "${when (current.optString("provider")) { "ALIPAY" -> "支付宝"; "WECHAT" -> "微信支付"; else -> "支付平台" }}确认收到付款，请勿重复支付，联系客服核对权益。",
                    color = paperWhite,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }

        // The closing panel is suppressed in review mode, because the review banner takes
        // precedence.
        if (!lateReview && closingProcess) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cyan.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
                    .padding(12.dp)
                    .testTag("server-order-closing-$orderId"),
                verticalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text("关闭处理中，结果会自动更新", color = cyan, fontSize = 13.sp)
                // A missing field yields "", which Instant.parse rejects, and runCatching turns
                // that, or any malformed timestamp, into null. The code then shows the generic
                // message. A valid instant is shown in the device's time zone as month-day
                // hour:minute.
                val checkAt = runCatching {
                    Instant.parse(current.optString("close_check_after"))
                        .atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
                }.getOrNull()
                Text(
                    text = checkAt?.let { "若尚未收到平台结果，将在 $it 后再次核对。" }
                        ?: "关闭已受理，正在确认支付结果，无需重复操作。",
                    color = mutedWhite,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
                // This extra line appears only while the refresh-failed flag, which is passed into
                // every refresh and close call, is set.
                if (closeRefreshFailedState.value) {
                    Text(
                        "暂时无法更新，网络恢复后将自动重试。",
                        color = mutedWhite,
                        fontSize = 11.sp,
                        lineHeight = 17.sp,
                    )
                }
            }
        }

        HorizontalDivider(color = inkLine.copy(alpha = 0.65f), thickness = 0.5.dp)

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // The creation date is shown only when the labelled value is non-blank.
                val createdAt = current.label("created_at")
                if (createdAt.isNotBlank()) Text(serverDate(createdAt), color = mutedWhite, fontSize = 11.sp)
                // Tapping the row copies the full order id, even though only a shortened form is
                // displayed.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("订单编号", orderId))
                            Toast.makeText(context, "订单编号已复制", Toast.LENGTH_SHORT).show()
                        }
                        .padding(vertical = 4.dp)
                        .testTag("server-order-copy-$orderId"),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    // The id is shortened to its first 8 and last 6 characters. An id shorter than
                    // 14 characters has overlapping parts, so some characters appear twice.
                    Text("订单 ${orderId.take(8)}…${orderId.takeLast(6)}", color = mutedWhite, fontSize = 11.sp)
                    Icon(Icons.Outlined.ContentCopy, "复制订单编号", modifier = Modifier.size(13.dp), tint = dimWhite)
                }
            }

            // Before any fetch, this acts as "details"; afterwards it becomes "refresh". Either
            // way it runs the same refreshOrder call under the shared busy guard.
            OrderOutlineAction(
                text = if (state.value == null) "订单详情" else "刷新状态",
                active = actionEnabled,
                modifier = Modifier.testTag("server-order-detail-$orderId"),
                onClick = {
                    parentBusy.runPaymentAction(scope, busyState, session, accountKey, messageState) {
                        refreshOrder(pathPrefix, session, accountKey, state, closeUncertainState, closeRefreshFailedState, currentOrderChanged)
                    }
                },
            )
        }

        // The subscription action is passed straight through, with no busy guard beyond the
        // enabled flag.
        if (automaticPayment && onManageSubscription != null) {
            OrderOutlineAction(
                text = "管理自动续费",
                active = actionEnabled,
                modifier = Modifier.testTag("server-order-subscription-$orderId"),
                onClick = onManageSubscription,
            )
        }

        // Everything below, including permissions, refunds and the notice, depends on a detail
        // response, so it stays hidden until the first successful fetch fills state.
        val detailed = state.value
        if (detailed != null) {
            // 关闭处理中的说明已在卡片上方展示，这里不再重复。
            if (!lateReview && !closingProcess && current.optString("close_state", "NONE") != "NONE") {
                Text(
                    PaymentStatusLabels.close(current.optString("close_state")),
                    color = cyan, fontSize = 12.sp, lineHeight = 18.sp,
                )
            }
            // Refund state is shown regardless of review or closing mode.
            if (current.optString("refund_state", "NONE") != "NONE") {
                Text(PaymentStatusLabels.refund(current.optString("refund_state")), color = cyan, fontSize = 12.sp, lineHeight = 18.sp)
            }
            // Continue-pay needs a PENDING status, an explicit canPrepay true and no review. The
            // button is further disabled while a close outcome is uncertain or the presentation is
            // unknown. Tapping it only opens the confirmation dialog.
            if (!lateReview && statusText == "PENDING" && permissions?.optBoolean("canPrepay") == true) {
                if (presentationUnknown) {
                    Text(
                        "原订单权益暂无法核实，请刷新状态或联系客服。",
                        color = coral, fontSize = 12.sp,
                    )
                }
                ProActionButton("继续支付", { confirmPayState.value = true }, Modifier.testTag("server-order-pay-$orderId"), actionEnabled && !closeUncertainState.value && !presentationUnknown)
            }
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Whether the close button is shown is decided by PaymentStatusLabels.mayClose,
                // from the status and the canClose permission. The button is disabled while a
                // previous close result is uncertain.
                if (!lateReview && PaymentStatusLabels.mayClose(statusText, permissions?.optBoolean("canClose") == true)) {
                    TextButton(
                        onClick = { confirmCloseState.value = true },
                        modifier = Modifier.testTag("server-order-close-$orderId"),
                        enabled = actionEnabled && !closeUncertainState.value,
                    ) { Text("取消支付") }
                }
                // "Query payment status" issues the same refreshOrder call as the detail button,
                // but it is shown only when the server grants canSync.
                if (permissions?.optBoolean("canSync") == true) {
                    OrderOutlineAction(
                        text = "查询支付状态",
                        active = actionEnabled,
                        modifier = Modifier.testTag("server-order-sync-$orderId"),
                        onClick = {
                            parentBusy.runPaymentAction(scope, busyState, session, accountKey, messageState) {
                                refreshOrder(pathPrefix, session, accountKey, state, closeUncertainState, closeRefreshFailedState, currentOrderChanged)
                            }
                        },
                    )
                }
            }
            // Refunds come from the top level of the detail response, not from the payment object.
            val refunds = latest?.optJSONArray("refunds")
            if (refunds != null && refunds.length() > 0) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(inkBlack.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text("退款进度", color = paperWhite, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Each refund shows its status label, its amount converted from cents as
                    // above, its id and, when non-blank, the platform's response message.
                    repeat(refunds.length()) { index ->
                        val refund = refunds.getJSONObject(index)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text(PaymentStatusLabels.refund(refund.optString("status")), Modifier.weight(1f), color = cyan, fontSize = 12.sp)
                                Text("¥${BigDecimal.valueOf(refund.optLong("amount_cents"), 2).toPlainString()}", color = paperWhite, fontSize = 13.sp)
                            }
                            Text("退款单 ${refund.optString("id")}", color = mutedWhite, fontSize = 10.sp, lineHeight = 15.sp)
                            refund.label("response_message").takeIf { it.isNotBlank() }?.let {
                                Text(it, color = mutedWhite, fontSize = 11.sp, lineHeight = 16.sp)
                            }
                        }
                    }
                }
            }
            // The refund explanation is offered for PAID orders or whenever refunds exist. It uses
            // the server's notice when that is non-blank and otherwise a default text.
            if (!lateReview && (statusText == "PAID" || (refunds?.length() ?: 0) > 0)) {
                Row(
                    Modifier.fillMaxWidth().clickable { refundExpandedState.value = !refundExpandedState.value }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("退款说明", Modifier.weight(1f), color = mutedWhite, fontSize = 12.sp)
                    Icon(if (refundExpandedState.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, if (refundExpandedState.value) "收起退款说明" else "展开退款说明", modifier = Modifier.size(18.dp), tint = mutedWhite)
                }
                if (refundExpandedState.value) {
                    Text(latest?.optString("notice")?.ifBlank { null } ?: "如需退款，请联系官方客服审核。退款将按原支付渠道退回，到账进度以支付平台确认为准。", color = mutedWhite, fontSize = 11.sp, lineHeight = 17.sp)
                }
            } else if (!lateReview && !closingProcess && statusText == "PENDING") {
                Text("已付款但状态未更新？点击“查询支付状态”，请勿重复付款。", color = mutedWhite, fontSize = 11.sp, lineHeight = 17.sp)
            }
        }

        // Both footer messages are hidden in review mode. messageState is the channel that
        // runPaymentAction, closeOrder and startPayment all receive.
        if (!lateReview && closeUncertainState.value) Text("关闭结果暂未确认，请先刷新状态。", color = coral, fontSize = 12.sp, lineHeight = 18.sp)
        if (!lateReview && messageState.value.isNotBlank()) Text(messageState.value, color = mutedWhite, fontSize = 12.sp, lineHeight = 18.sp)
    }

    // The dialog is gated on review mode as well as the flag, so an open dialog disappears if
    // review starts. Confirming clears the flag before closeOrder runs, passing `current` and the
    // saved close attempt key.
    if (confirmCloseState.value && !lateReview) {
        AlertDialog(
            onDismissRequest = { confirmCloseState.value = false },
            confirmButton = { TextButton({ confirmCloseState.value = false; parentBusy.runPaymentAction(scope, busyState, session, accountKey, messageState) { closeOrder(pathPrefix, current, closeAttemptKey, closeUncertainState, session, accountKey, state, closeRefreshFailedState, currentOrderChanged, messageState) } }, enabled = actionEnabled) { Text("确认关闭") } },
            dismissButton = { TextButton({ confirmCloseState.value = false }) { Text("返回") } },
            title = { Text("关闭订单") },
            text = { Text("订单：$orderId\n${current.optString("title")}") },
            shape = RoundedCornerShape(22.dp),
            containerColor = inkSurface,
            titleContentColor = paperWhite,
            textContentColor = mutedWhite,
        )
    }
    // This second presentationUnknown guard keeps the dialog from appearing even if the flag was
    // set before the presentation became unknown. The dialog lists the amount, the grantText and
    // the platform, and any provider other than WECHAT is labelled as Alipay.
    if (confirmPayState.value && !lateReview && !presentationUnknown) {
        AlertDialog(
            onDismissRequest = { confirmPayState.value = false },
            confirmButton = { TextButton({ confirmPayState.value = false; parentBusy.runPaymentAction(scope, busyState, session, accountKey, messageState) { startPayment(context, pathPrefix, current, session, accountKey, messageState, state, closeUncertainState, closeRefreshFailedState, currentOrderChanged) } }, enabled = actionEnabled) { Text("继续支付") } },
            dismissButton = { TextButton({ confirmPayState.value = false }) { Text("取消") } },
            title = { Text("确认支付") },
            text = {
                Text(
                    "订单：$orderId\n${current.optString("title")}\n金额：¥$amountText\n$grantText\n平台：${
                        if (current.optString("provider") == "WECHAT") "微信支付" else "支付宝支付"
                    }\n确认价格及权益后调起真实支付；返回后仍须查单确认到账。"
                )
            },
            shape = RoundedCornerShape(22.dp),
            containerColor = inkSurface,
            titleContentColor = paperWhite,
            textContentColor = mutedWhite,
        )
    }
}
