/*
 * Asks the server to prepay an order and opens the native Alipay or WeChat payment screen, or asks
 * the server to close an order whose payment is uncertain, and also shows an order summary. Both
 * actions go through accountRequest and then call load, which refreshes the order lifecycle the
 * screen shows. The screen's state is held in MutableState values owned by the caller.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import com.altanex.comic.integrations.NativeProviders
import com.altanex.comic.integrations.activity
import java.math.BigDecimal
import org.json.JSONObject

internal suspend fun prepayAndOpenPayment(
    context: Context,
    path: String,
    payment: JSONObject,
    server: ServerSession,
    accountKey: String,
    message: MutableState<String>,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    automaticRefreshFailed: MutableState<Boolean>,
    notifyChanged: State<(JSONObject) -> Unit>,
) {
    val activity = context.activity() ?: error("无法获取支付界面")
    // The prepay request runs before the channel check, so a mismatch is only found after the
    // server has answered.
    val prepaid = JSONObject(accountRequest(server, accountKey, "$path/prepay", "POST"))
    // 调起原生支付前核对预支付渠道与原订单渠道一致。
    val orderProvider = payment.optString("provider")
    // The order must be ALIPAY or WECHAT and the prepay reply must name the same channel. For
    // example, an ALIPAY order with a WECHAT reply throws here, before any native payment screen
    // opens.
    if (orderProvider !in setOf("ALIPAY", "WECHAT") || prepaid.optString("provider") != orderProvider) {
        error("支付渠道与原订单不匹配，请稍后核对")
    }
    // The Alipay call's return value becomes the message. The WeChat branch shows a fixed notice
    // telling the user to check the order.
    message.value = when (prepaid.getString("provider")) {
        "ALIPAY" -> NativeProviders.alipay(activity, prepaid.getString("orderInfo"))
        else -> {
            NativeProviders.wechatPay(activity, prepaid)
            "微信支付已调起，返回后请查原订单确认"
        }
    }
    // The order is reloaded even after a payment attempt, so the lifecycle shown comes from the
    // server and not from the native call.
    load(path, server, accountKey, lifecycle, closeUncertain, automaticRefreshFailed, notifyChanged)
}

internal suspend fun closeUncertainOrder(
    path: String,
    payment: JSONObject,
    requestKey: String,
    closeUncertain: MutableState<Boolean>,
    server: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    automaticRefreshFailed: MutableState<Boolean>,
    notifyChanged: State<(JSONObject) -> Unit>,
    message: MutableState<String>,
) {
    // The flag is set before the request and is passed to load with its value still true.
    closeUncertain.value = true
    accountRequest(
        server,
        accountKey,
        "$path/close",
        "POST",
        JSONObject()
            .put("version", payment.getLong("version"))
            .put("requestKey", requestKey)
            .put("confirmation", "确认关闭未支付订单"),
    )
    load(path, server, accountKey, lifecycle, closeUncertain, automaticRefreshFailed, notifyChanged)
    // The message is set only after the request and the reload both succeed. An exception skips
    // this line.
    message.value = "关单请求已处理，请以平台确认的状态为准"
}

@Composable
private fun orderSummaryText(id: String, payment: JSONObject) {
    Text(
        "订单：$id\n金额：¥${BigDecimal.valueOf(payment.optLong("amount_cents"), 2).toPlainString()}\n仅能关闭本人的未支付订单；受理不代表平台已关闭。" +
            "若已扣款，先查单或联系客服，勿再次付款。",
    )
}
