/*
 * The order card's actions: refresh an order's lifecycle, continue paying it through the native
 * provider, and close it. Each runs under the card's busy flag and account check; the lifecycle
 * helpers read and write the card's state holders.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun writeOrder(state: MutableState<JSONObject?>, value: JSONObject) {
    state.value = value
}

internal fun <T> readCallback(state: State<T>): T = state.value

/**
 * Runs block unless this (the parent's busy flag) or the card's own busy flag is set; a failure
 * becomes the card's message.
 */
internal fun Boolean.runPaymentAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: ServerSession,
    accountKey: String,
    message: MutableState<String>,
    block: suspend () -> Unit,
) {
    if (this || busy.value) return
    busy.value = true
    scope.launch {
        try {
            message.value = ""
            accountRequestCheck(session, accountKey)
            block()
        } catch (error: kotlinx.coroutines.CancellationException) {
            throw error
        } catch (error: Exception) {
            message.value = error.message ?: "结果待核对，请稍后查询原订单"
        } finally {
            busy.value = false
        }
    }
}

private fun accountRequestCheck(session: ServerSession, accountKey: String) = check(
    session.loggedIn &&
        accountKey == session.baseUrl + "\u0000" + (session.profile?.optString("id") ?: "") + "\u0000" + session.readCacheEpoch,
) { "登录状态或服务连接已改变，请重新核对原订单" }

/** Reads the order's lifecycle into lifecycle and reports its payment to onChanged. */
internal suspend fun refreshOrder(
    path: String,
    session: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    refreshFailed: MutableState<Boolean>,
    onChanged: (JSONObject) -> Unit,
) = load(path, session, accountKey, lifecycle, closeUncertain, refreshFailed, mutableStateOf(onChanged))

/** Prepares the order with the server and opens Alipay or WeChat Pay for it. */
internal suspend fun startPayment(
    context: Context,
    path: String,
    payment: JSONObject,
    session: ServerSession,
    accountKey: String,
    message: MutableState<String>,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    refreshFailed: MutableState<Boolean>,
    onChanged: (JSONObject) -> Unit,
) = prepayAndOpenPayment(context, path, payment, session, accountKey, message, lifecycle, closeUncertain, refreshFailed, mutableStateOf(onChanged))

/** Asks the server to close the unpaid order. */
internal suspend fun closeOrder(
    path: String,
    payment: JSONObject,
    requestKey: String,
    closeUncertain: MutableState<Boolean>,
    session: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    refreshFailed: MutableState<Boolean>,
    onChanged: (JSONObject) -> Unit,
    message: MutableState<String>,
) = closeUncertainOrder(path, payment, requestKey, closeUncertain, session, accountKey, lifecycle, refreshFailed, mutableStateOf(onChanged), message)

/** Re-reads the order's lifecycle under the card's busy flag; does nothing while disabled. */
internal fun serverOrderAction(
    path: String,
    server: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    refreshFailed: MutableState<Boolean>,
    notifyChanged: State<(JSONObject) -> Unit>,
    message: MutableState<String>,
    enabled: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
): Any? {
    if (!enabled) return null
    false.runPaymentAction(scope, busy, server, accountKey, message) {
        load(path, server, accountKey, lifecycle, closeUncertain, refreshFailed, notifyChanged)
    }
    return null
}
