/*
 * Two Compose overlays drive server-side purchases from a shared ServerPaymentEntryState: one
 * confirms a subscription quote, the other creates or resumes an ordinary payment order and hands
 * it to the native Alipay or WeChat client. Each draws nothing unless its trigger is set. All work
 * runs inside entry.action. Checks are repeated there because entry state can change between the
 * tap and the run. The ordinary flow journals the request before posting it, verifies the server's
 * lifecycle record against that request, and only then prepays.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import com.altanex.comic.data.ServerHttpException
import com.altanex.comic.integrations.NativeProviders
import com.altanex.comic.integrations.activity
import com.altanex.comic.model.PaymentStatusLabels
import org.json.JSONObject

@Composable
fun ServerSubscriptionPurchaseOverlay(
    entry: ServerPaymentEntryState,
    signSdk: suspend (String) -> String,
    hasPending: Boolean,
) {
    // The captured quote object is compared by reference at confirm time, so a quote replaced in
    // the meantime is rejected.
    val quote = entry.subscriptionQuote ?: return
    SubscriptionPaymentSheet(
        contract = quote.getJSONObject("contract"),
        firstRenewal = quote.optString("firstRenewalAt"),
        agreed = entry.subscriptionAgreed,
        onAgreement = { if (!entry.busy) entry.subscriptionAgreed = it },
        verifying = entry.busy,
        message = entry.message,
        onDismiss = { if (!entry.busy) entry.subscriptionQuote = null },
        onConfirm = {
            if (entry.subscriptionAgreed) entry.action {
                // `!==` is an identity check, so even an equal but newly fetched quote fails and
                // the user must re-confirm.
                if (hasPending || entry.hasPending || !entry.freshForEntry || entry.loading ||
                    !entry.subscriptionAgreed || entry.subscriptionQuote !== quote
                ) throw IllegalStateException("请先重新核对当前方案及原订单")
                try {
                    entry.message = entry.subscriptions.purchase(quote, signSdk)
                    entry.server.refresh()
                    entry.verifyAccount()
                } finally {
                    // These steps run whether the purchase succeeds or throws, so a retry always
                    // needs a fresh quote and a new agreement. The subscription list opens when
                    // there are records or a pending body.
                    entry.subscriptionQuote = null
                    entry.subscriptionAgreed = false
                    if (entry.subscriptions.records.isNotEmpty() || entry.subscriptions.pendingBody != null)
                        entry.showSubscriptions = true
                }
            }
        },
    )
}

@Composable
fun ServerOrdinaryPaymentOverlay(
    entry: ServerPaymentEntryState,
    offer: ServerPaymentSheetOffer,
) {
    if (!entry.showPayment) return
    MembershipPaymentSheet(
        payment = offer.paymentLabel,
        onPayment = { method -> entry.choose { entry.content.preferredProvider = if (method == "微信支付") "WECHAT" else "ALIPAY" } },
        agreed = offer.agreementAccepted,
        onAgreement = { next ->
            if (!offer.hasPending) {
                // Consent is stored together with the snapshot it was given for, so a later plan
                // change fails the comparison in the create-new check.
                entry.agreed = next
                entry.agreedSnapshot = if (next) offer.purchaseSnapshot else ""
            }
        },
        button = offer.actionText,
        onConfirm = {
            entry.action {
                val existingRequest = entry.pendingPayload
                // A new order is created only when there is no pending flag, payload or id. A
                // stored payload resumes the old order. Example: pendingId set but payload null
                // leaves createNew false and existingRequest null, so it throws.
                val createNew = !offer.hasPending && existingRequest == null && entry.pendingId.isBlank()
                if (!createNew && existingRequest == null) {
                    throw IllegalStateException("原订单记录缺失，请稍后核对")
                }
                if (createNew) {
                    // Identity comparison of the content snapshot ensures the plan shown is the
                    // one the offer was built from.
                    if (!entry.freshForEntry || entry.loading ||
                        entry.content.snapshot !== offer.display || !offer.newPurchaseAvailable
                    ) {
                        throw IllegalStateException("请先重新确认当前方案")
                    }
                    if (!entry.agreed || entry.agreedSnapshot != offer.purchaseSnapshot) {
                        throw IllegalStateException("请确认当前方案价格及权益")
                    }
                }
                val host = entry.context.activity() ?: throw IllegalStateException("无法获取支付界面")
                // A resumed order reuses the stored request string, so planId, provider and
                // requestKey match the original submission.
                val request = existingRequest ?: JSONObject().put("planId", offer.selected)
                    .put("provider", offer.provider).put("requestKey", entry.requestKey).toString()
                val body = JSONObject(request)
                val order = if (entry.pendingId.isNotBlank()) {
                    entry.pendingId
                } else {
                    // The request is journaled and kept in pendingPayload before the POST, so an
                    // interrupted creation can later be resumed rather than duplicated.
                    entry.verifyAccount(); entry.journal.retain("payment", entry.origin, entry.account, request)
                    entry.pendingPayload = request
                    try {
                        val created = JSONObject(entry.accountRequest("/api/client/payments", "POST", body)).getString("id")
                        if (!PaymentStatusLabels.validOrderId(created))
                            throw IllegalStateException("订单回执异常，请核对原订单")
                        entry.pendingId = created
                        created
                    } catch (failure: ServerHttpException) {
                        // Only definite client rejections of a new order drop the journal entry
                        // and payload. Example: 422 clears them, while 408 or 503 keeps them so
                        // the order can be looked up again.
                        if (createNew && failure.status in 400..499 && failure.status != 408) {
                            entry.journal.complete("payment", entry.origin, entry.account, request)
                            entry.pendingPayload = null
                        }
                        throw failure
                    }
                }
                val lifecycle = JSONObject(entry.accountRequest("/api/client/payments/${order}/lifecycle"))
                val paymentRecord = lifecycle.getJSONObject("payment")
                // The server record must echo this order's id, account, plan and provider,
                // otherwise nothing further is shown or paid.
                if (paymentRecord.optString("id") != order ||
                    paymentRecord.optString("user_id") != entry.account ||
                    paymentRecord.optString("plan_id") != body.optString("planId") ||
                    paymentRecord.optString("provider") != body.optString("provider")
                ) throw IllegalStateException("原订单回执不匹配，请稍后核对")
                // When finishOriginal accepts the record, the order is treated as settled. Only a
                // PAID status triggers a reload of entitlements.
                if (entry.finishOriginal(lifecycle.getJSONObject("payment"))) {
                    entry.showPayment = false; entry.showOrders = true
                    entry.message = "原订单已确认，请查看订单记录"; entry.orderPager.refresh()
                    if (paymentRecord.optString("status") == "PAID") entry.reload(false)
                    return@action
                }
                // Record fields default to -1 and plan fields to 0, so a field missing from both
                // still counts as a mismatch. A null chosen plan skips the comparison for new
                // orders.
                val selectedPlan = offer.chosen
                // A resumed order, or one whose terms differ from the chosen plan, is shown for review instead of paid.
                if (!createNew || selectedPlan != null && (
                        paymentRecord.optLong("amount_cents", -1) != selectedPlan.optLong("amount_cents") ||
                            paymentRecord.optLong("credit_amount", -1) != selectedPlan.optLong("credits") ||
                            paymentRecord.optString("tier") != selectedPlan.optString("tier") ||
                            paymentRecord.optInt("duration_days", -1) != selectedPlan.optInt("duration_days") ||
                            paymentRecord.optString("title") != selectedPlan.optString("title") ||
                            serverOrderPresentation(paymentRecord) != serverPlanPresentation(selectedPlan)
                        )
                ) {
                    entry.lookupId = order
                    entry.lookupRecord = paymentRecord
                    entry.showPayment = false
                    entry.showOrders = true
                    entry.message = "原订单已找回，请核对方案、金额和状态后再决定是否继续支付"
                    entry.orderPager.refresh()
                    return@action
                }
                // The server's permission decides whether prepay is allowed. A record that has
                // already been submitted or finished is sent to review.
                if (!lifecycle.getJSONObject("permissions").optBoolean("canPrepay")) {
                    throw IllegalStateException("此原订单已提交、已结束或结果待核对，请进入我的订单核对，勿重复付款")
                }
                val prepay = JSONObject(entry.accountRequest("/api/client/payments/${order}/prepay", "POST"))
                // A prepay answer for a different provider than the recorded order is refused
                // before any client is launched.
                if (prepay.optString("provider") != paymentRecord.optString("provider")) {
                    throw IllegalStateException("支付渠道与原订单不匹配，请稍后核对")
                }
                // The Alipay call returns the message to show. WeChat gets a fixed notice instead,
                // since the result must be checked later in the order list.
                if (prepay.getString("provider") == "ALIPAY") entry.message = NativeProviders.alipay(host, prepay.getString("orderInfo"))
                else { NativeProviders.wechatPay(host, prepay); entry.message = "微信支付已调起，返回后请在我的订单中查单" }
                // The order list is refreshed after either provider so the new status appears.
                entry.orderPager.refresh()
            }
        },
        onDismiss = { if (!entry.busy) entry.showPayment = false },
        onPolicies = { entry.policySection = "会员规则" },
        onPrivacyPolicy = { entry.policySection = "隐私政策" },
        enabled = offer.canPay,
        paymentMethods = offer.paymentMethods,
        paymentSelectionEnabled = !entry.busy && !offer.hasPending,
        paymentMethodsKnown = offer.methodsKnown,
        agreement = offer.purchaseAgreement,
        message = entry.message,
        tagPrefix = "server-membership",
    )
}
