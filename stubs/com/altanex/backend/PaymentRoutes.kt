/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): plans, payment
 * orders and subscriptions. Orders and subscriptions are created, prepared for the payment SDKs,
 * synced, closed and cancelled, but nothing here marks them paid: every order and subscription
 * stays unpaid (BackendStandIn.markOrderPaidForTest is the only way, and is not reachable over
 * HTTP).
 */
package com.altanex.backend

import kotlinx.serialization.json.JsonObject

/** The presentation terms of a plan, as the app validates them (an empty object means one-time). */
private fun presentation(p: Store.Plan): JsonObject = if (p.autoRenew) {
    obj("purchaseType" to "AUTO_RENEW", "grantType" to "MONTHLY", "periodMonths" to 1, "creditValidityDays" to 0, "displayOnly" to false)
} else {
    obj()
}

private fun Store.planRow(p: Store.Plan): JsonObject = obj(
    "id" to p.id,
    "planId" to p.id,
    "plan_id" to p.id,
    "kind" to p.kind,
    // Every plan the stand-in keeps is on sale.
    "enabled" to true,
    "real_enabled" to true,
    "name" to p.title,
    "title" to p.title,
    "amount_cents" to p.priceFen,
    "credit_amount" to p.credits,
    "credits" to p.credits,
    "tier" to p.tier,
    "duration_days" to p.durationDays,
    "periodType" to if (p.months >= 12) "YEAR" else if (p.months > 0) "MONTH" else null,
    "presentation_json" to presentation(p).toString(),
    "version" to 1,
)

private fun Store.orderRow(o: Order): JsonObject {
    val p = plans.first { it.id == o.planId }
    return obj(
        "id" to o.id,
        "user_id" to o.accountId,
        "status" to o.status,
        "state" to o.status,
        "plan_id" to o.planId,
        "planId" to o.planId,
        "title" to p.title,
        "tier" to p.tier,
        "duration_days" to p.durationDays,
        "credit_amount" to p.credits,
        "presentation" to presentation(p),
        "billing_kind" to "ONE_TIME",
        "amount_cents" to o.amountFen,
        "provider" to o.channel,
        "requestKey" to o.requestKey,
        "version" to o.version,
        "close_state" to when (o.status) { "CLOSED" -> "CLOSED"; "PAID" -> "PAID"; else -> "NONE" },
        "refund_state" to "NONE",
        "created_at" to java.time.Instant.ofEpochMilli(o.createdAt).toString(),
        "paid_at" to o.paidAt?.let { java.time.Instant.ofEpochMilli(it).toString() }.orEmpty(),
    )
}

/** What the order's owner may do with it now: only a PENDING order is paid, closed or synced. */
private fun permissions(o: Order): JsonObject =
    obj("canPrepay" to (o.status == "PENDING"), "canClose" to (o.status == "PENDING"), "canSync" to (o.status == "PENDING"))

internal fun iso(millis: Long): String = java.time.Instant.ofEpochMilli(millis).toString()

/** The contract of an auto-renew plan, as quoted and as recorded on the subscription. */
private fun contract(p: Store.Plan, start: Long): JsonObject = obj(
    "planId" to p.id,
    "tier" to p.tier,
    "title" to p.title,
    "amountCents" to p.priceFen,
    "creditAmount" to p.credits,
    "planVersion" to 1,
    "periodType" to "MONTH",
    "period" to 1,
    "firstPeriodStart" to iso(start),
    "firstRenewalAt" to iso(start + 30L * 86_400_000L),
)

private fun Store.subscriptionRow(x: Subscription): JsonObject = obj(
    "id" to x.id,
    "user_id" to x.accountId,
    "state" to x.status,
    "status" to x.status,
    "sign_state" to x.signState,
    "initial_payment_id" to x.initialPaymentId,
    "cycles" to emptyList<Any>(),
    "plan_id" to x.planId,
    "planId" to x.planId,
    "amount_cents" to x.amountFen,
    "provider" to x.channel,
    "requestKey" to x.requestKey,
    "contract" to contract(plans.first { it.id == x.planId }, x.createdAt),
    "plan" to planRow(plans.first { it.id == x.planId }),
    "created_at" to iso(x.createdAt),
)

/** What the payment SDK stand-ins receive for an order: no payment is made by this. */
private fun prepay(channel: String, id: String, amount: Long, store: Store): JsonObject = if (channel == "WECHAT") {
    obj("provider" to "WECHAT", "appId" to "wx0standin0altanex", "partnerId" to "standin", "prepayId" to "prepay-$id", "packageValue" to "Sign=WXPay", "nonceStr" to store.token().take(16), "timeStamp" to (store.now() / 1000).toString(), "sign" to store.hash("$id:$amount").take(32))
} else {
    obj("provider" to "ALIPAY", "orderInfo" to "app_id=standin&out_trade_no=$id&total_amount=${amount / 100.0}&sign=${store.hash(id).take(32)}")
}

internal fun BackendStandIn.paymentRoutes() {
    val s = store
    fun channel(call: Call) = (call.str("provider") ?: call.str("channel") ?: call.str("method") ?: "ALIPAY").uppercase()
        .let { if (it.startsWith("WE")) "WECHAT" else if (it == "ALIPAY") it else fail(400, "INVALID_CHANNEL", "不支持的支付方式") }
    fun hexId() = s.id().replace("-", "")

    route("GET", "/api/client/plans", BackendStandIn.Auth.OPTIONAL) { s.plans.map { s.planRow(it) } }
    route("GET", "/api/client/payments") { call ->
        val me = call.me()
        call.pageOf(s.orders.values.filter { it.accountId == me.id }.sortedByDescending { it.createdAt }.map { s.orderRow(it) })
    }
    route("POST", "/api/client/payments") { call ->
        val me = call.me()
        val key = call.need("requestKey")
        s.orders.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { return@route s.orderRow(it) }
        val plan = s.plans.firstOrNull { it.id == (call.str("planId") ?: call.str("plan_id")) } ?: fail(404, "PLAN_NOT_FOUND", "套餐不存在")
        if (plan.autoRenew) fail(422, "PLAN_NEEDS_CONTRACT", "连续包月需签约开通")
        val order = Order(hexId(), me.id, plan.id, plan.priceFen, channel(call), key, s.now())
        s.orders[order.id] = order
        s.log("Order ${order.id} created (${plan.id}, PENDING)")
        s.orderRow(order)
    }
    route("GET", "/api/client/payments/by-request") { call ->
        val me = call.me()
        val key = call.query["requestKey"].orEmpty()
        s.orders.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { obj("found" to true, "payment" to s.orderRow(it)) }
            ?: obj("found" to false)
    }
    fun order(call: Call) = s.orders[call.param("id")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "ORDER_NOT_FOUND", "订单不存在")
    route("GET", "/api/client/payments/{id}") { call -> s.orderRow(order(call)) }
    route("GET", "/api/client/payments/{id}/lifecycle") { call ->
        val o = order(call)
        obj("payment" to s.orderRow(o), "permissions" to permissions(o), "refunds" to emptyList<Any>(), "notice" to "")
    }
    route("POST", "/api/client/payments/{id}/prepay") { call ->
        val o = order(call)
        if (o.status != "PENDING") fail(409, "ORDER_NOT_PAYABLE", "订单已关闭或已支付")
        prepay(o.channel, o.id, o.amountFen, s) + obj("paymentId" to o.id, "payment" to s.orderRow(o))
    }
    // Nothing pays an order here, so a sync finds it as it was.
    route("POST", "/api/client/payments/{id}/sync") { call -> s.orderRow(order(call)) }
    route("POST", "/api/client/payments/{id}/close") { call ->
        val o = order(call)
        if (call.long("version") != null && call.long("version") != o.version) fail(409, "ORDER_CHANGED", "订单已变化，请刷新后重试")
        if (o.status == "PENDING") {
            o.status = "CLOSED"
            o.version += 1
            s.log("Order ${o.id} closed")
        }
        s.orderRow(o)
    }

    val autoRenewPlans = s.plans.filter { it.autoRenew }
    route("GET", "/api/client/subscription-options") {
        obj("available" to autoRenewPlans.isNotEmpty(), "provider" to "ALIPAY", "plans" to autoRenewPlans.map { s.planRow(it) })
    }
    // A quote fixes the contract's start; its consent hash names that quote when the contract is signed.
    val quotes = mutableMapOf<String, Pair<String, Long>>()
    route("GET", "/api/client/subscriptions/quote") { call ->
        val plan = autoRenewPlans.firstOrNull { it.id == call.query["planId"] } ?: fail(404, "PLAN_NOT_FOUND", "套餐不存在")
        val start = s.now()
        val consent = s.hash("${call.me().id}:${plan.id}:${plan.priceFen}:$start")
        quotes[consent] = plan.id to start
        val c = contract(plan, start)
        obj("planId" to plan.id, "purchaseRoute" to "ALIPAY_SIGN_AND_PAY", "consentHash" to consent, "firstRenewalAt" to c.str("firstRenewalAt"), "contract" to c)
    }
    route("GET", "/api/client/subscriptions") { call ->
        val me = call.me()
        s.subscriptions.values.filter { it.accountId == me.id }.sortedByDescending { it.createdAt }.map { s.subscriptionRow(it) }
    }
    route("POST", "/api/client/subscriptions") { call ->
        val me = call.me()
        val key = call.need("requestKey")
        s.subscriptions.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { return@route s.subscriptionRow(it) }
        val plan = autoRenewPlans.firstOrNull { it.id == call.str("planId") } ?: fail(404, "PLAN_NOT_FOUND", "套餐不存在")
        val quoted = quotes[call.str("consentHash")]?.takeIf { it.first == plan.id }
        if (call.bool("agreed") != true || quoted == null) fail(422, "CONSENT_REQUIRED", "请先确认自动续费协议")
        if (s.subscriptions.values.any { it.accountId == me.id && it.status != "CANCELLED" }) fail(409, "SUBSCRIPTION_EXISTS", "已有自动续费协议")
        val x = Subscription(hexId(), me.id, plan.id, plan.priceFen, "ALIPAY", key, quoted.second)
        s.subscriptions[x.id] = x
        s.log("Subscription ${x.id} created (${plan.id}, waiting for the first payment)")
        s.subscriptionRow(x)
    }
    route("GET", "/api/client/subscriptions/by-request") { call ->
        val me = call.me()
        val key = call.query["requestKey"].orEmpty()
        s.subscriptions.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { obj("found" to true, "subscription" to s.subscriptionRow(it)) }
            ?: obj("found" to false)
    }
    fun sub(call: Call) = s.subscriptions[call.param("id")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "SUBSCRIPTION_NOT_FOUND", "订阅不存在")
    route("GET", "/api/client/subscriptions/{id}") { call -> s.subscriptionRow(sub(call)) }
    route("POST", "/api/client/subscriptions/{id}/sign-payment") { call ->
        val x = sub(call)
        if (x.status != "WAITING_INITIAL_PAYMENT") fail(409, "SUBSCRIPTION_NOT_PAYABLE", "订阅已取消")
        x.signState = "ISSUED"
        obj("provider" to "ALIPAY", "subscriptionId" to x.id, "paymentId" to x.initialPaymentId,
            "orderInfo" to "app_id=standin&agreement_sign=true&out_trade_no=${x.initialPaymentId}&total_amount=${x.amountFen / 100.0}&sign=${s.hash(x.id).take(32)}")
    }
    // Nothing signs or pays here: a sync finds an issued signing unpaid and makes it ready again.
    route("POST", "/api/client/subscriptions/{id}/sync") { call ->
        val x = sub(call)
        if (x.status == "WAITING_INITIAL_PAYMENT") x.signState = "READY"
        s.subscriptionRow(x)
    }
    route("POST", "/api/client/subscriptions/{id}/cancel") { call ->
        val x = sub(call)
        x.status = "CANCELLED"
        x.signState = "CANCELLED"
        s.log("Subscription ${x.id} cancelled")
        s.subscriptionRow(x)
    }
}

internal operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(this.toMap() + other.toMap())
