/*
 * Stand-in for the app's backend (AltaNex's server, which can't be had here): plans, payment
 * orders and subscriptions. Orders and subscriptions are created, prepared for the payment SDKs,
 * synced, closed and cancelled, but nothing here marks them paid: every order and subscription
 * stays UNPAID (BackendStandIn.markOrderPaidForTest is the only way, and is not reachable over
 * HTTP).
 */
package com.altanex.backend

import kotlinx.serialization.json.JsonObject

private fun Store.planRow(p: Store.Plan): JsonObject = obj(
    "id" to p.id,
    "planId" to p.id,
    "plan_id" to p.id,
    "kind" to p.kind,
    // Every plan the stand-in keeps is on sale.
    "enabled" to true,
    "name" to p.title,
    "title" to p.title,
    "amount_cents" to p.priceFen,
    "credit_amount" to p.credits,
    "credits" to p.credits,
    "tier" to p.tier,
    "duration_days" to p.months * 30,
    "periodType" to if (p.months >= 12) "YEAR" else if (p.months > 0) "MONTH" else null,
)

private fun Store.orderRow(o: Order): JsonObject = obj(
    "id" to o.id,
    "status" to o.status,
    "state" to o.status,
    "plan_id" to o.planId,
    "planId" to o.planId,
    "amount_cents" to o.amountFen,
    "provider" to o.channel,
    "requestKey" to o.requestKey,
    "plan" to planRow(plans.first { it.id == o.planId }),
    "close_state" to if (o.status == "CLOSED") "CLOSED" else "OPEN",
    "canPrepay" to (o.status == "UNPAID"),
    "canClose" to (o.status == "UNPAID"),
    "canSync" to (o.status == "UNPAID"),
    "refund_state" to "NONE",
    "created_at" to o.createdAt,
    "paid_at" to o.paidAt,
)

private fun Store.subscriptionRow(x: Subscription): JsonObject = obj(
    "id" to x.id,
    "status" to x.status,
    "sign_state" to if (x.status == "CANCELLED") "CANCELLED" else "UNSIGNED",
    "planId" to x.planId,
    "plan_id" to x.planId,
    "amount_cents" to x.amountFen,
    "provider" to x.channel,
    "requestKey" to x.requestKey,
    "plan" to planRow(plans.first { it.id == x.planId }),
    "created_at" to x.createdAt,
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
        val order = Order(s.id(), me.id, plan.id, plan.priceFen, channel(call), key, s.now())
        s.orders[order.id] = order
        s.log("Order ${order.id} created (${plan.id}, UNPAID)")
        s.orderRow(order)
    }
    route("GET", "/api/client/payments/by-request") { call ->
        val me = call.me()
        val key = call.query["requestKey"].orEmpty()
        s.orders.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { obj("found" to true, "payment" to s.orderRow(it)) + s.orderRow(it) }
            ?: obj("found" to false)
    }
    fun order(call: Call) = s.orders[call.param("id")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "ORDER_NOT_FOUND", "订单不存在")
    route("GET", "/api/client/payments/{id}") { call -> s.orderRow(order(call)) }
    route("GET", "/api/client/payments/{id}/lifecycle") { call ->
        val o = order(call)
        obj("payment" to s.orderRow(o), "status" to o.status, "canPrepay" to (o.status == "UNPAID"), "canClose" to (o.status == "UNPAID"), "canSync" to (o.status == "UNPAID"), "refunds" to emptyList<Any>())
    }
    route("POST", "/api/client/payments/{id}/prepay") { call ->
        val o = order(call)
        if (o.status != "UNPAID") fail(409, "ORDER_NOT_PAYABLE", "订单已关闭或已支付")
        prepay(o.channel, o.id, o.amountFen, s) + obj("paymentId" to o.id, "payment" to s.orderRow(o))
    }
    route("POST", "/api/client/payments/{id}/sync") { call -> s.orderRow(order(call)) }
    route("POST", "/api/client/payments/{id}/close") { call ->
        val o = order(call)
        if (o.status == "UNPAID") o.status = "CLOSED"
        s.orderRow(o)
    }

    route("GET", "/api/client/subscription-options") { s.plans.filter { it.kind == "MEMBERSHIP" }.map { s.planRow(it) + obj("contract" to "AUTO_RENEW", "firstRenewalAt" to s.now() + it.months * 30L * 86_400_000L) } }
    route("GET", "/api/client/subscriptions/quote") { call ->
        val plan = s.plans.firstOrNull { it.id == call.query["planId"] && it.kind == "MEMBERSHIP" } ?: fail(404, "PLAN_NOT_FOUND", "套餐不存在")
        obj("planId" to plan.id, "amount_cents" to plan.priceFen, "firstRenewalAt" to s.now() + plan.months * 30L * 86_400_000L, "plan" to s.planRow(plan))
    }
    route("GET", "/api/client/subscriptions") { call ->
        val me = call.me()
        s.subscriptions.values.filter { it.accountId == me.id }.sortedByDescending { it.createdAt }.map { s.subscriptionRow(it) }
    }
    route("POST", "/api/client/subscriptions") { call ->
        val me = call.me()
        val key = call.need("requestKey")
        s.subscriptions.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { return@route s.subscriptionRow(it) }
        val plan = s.plans.firstOrNull { it.id == call.str("planId") && it.kind == "MEMBERSHIP" } ?: fail(404, "PLAN_NOT_FOUND", "套餐不存在")
        val x = Subscription(s.id(), me.id, plan.id, plan.priceFen, channel(call), key, s.now())
        s.subscriptions[x.id] = x
        s.subscriptionRow(x)
    }
    route("GET", "/api/client/subscriptions/by-request") { call ->
        val me = call.me()
        val key = call.query["requestKey"].orEmpty()
        s.subscriptions.values.firstOrNull { it.accountId == me.id && it.requestKey == key }?.let { obj("found" to true, "subscription" to s.subscriptionRow(it)) + s.subscriptionRow(it) }
            ?: obj("found" to false)
    }
    fun sub(call: Call) = s.subscriptions[call.param("id")]?.takeIf { it.accountId == call.me().id } ?: fail(404, "SUBSCRIPTION_NOT_FOUND", "订阅不存在")
    route("GET", "/api/client/subscriptions/{id}") { call -> s.subscriptionRow(sub(call)) }
    route("POST", "/api/client/subscriptions/{id}/sign-payment") { call ->
        val x = sub(call)
        if (x.status != "UNPAID") fail(409, "SUBSCRIPTION_NOT_PAYABLE", "订阅已取消")
        prepay(x.channel, x.id, x.amountFen, s) + obj("subscriptionId" to x.id, "subscription" to s.subscriptionRow(x))
    }
    route("POST", "/api/client/subscriptions/{id}/sync") { call -> s.subscriptionRow(sub(call)) }
    route("POST", "/api/client/subscriptions/{id}/cancel") { call ->
        val x = sub(call)
        x.status = "CANCELLED"
        s.subscriptionRow(x)
    }
}

internal operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(this.toMap() + other.toMap())
