/*
 * Drives a payment order's lifecycle screen through Compose state holders. Small read and write
 * helpers wrap each MutableState. action guards a launched coroutine with a busy flag and an
 * account check, and load fetches the order's lifecycle JSON, stores it, clears the reloading and
 * paying flags, then hands its payment object to the submit callback. Every server call goes
 * through accountRequest, so a login, profile or cache-epoch change rejects the result before it
 * reaches state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readOrder(state: MutableState<JSONObject>) = state.value

private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readExpanded(state: MutableState<Boolean>) = state.value

private fun writeExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readConfirmed(state: MutableState<Boolean>) = state.value

private fun writeConfirmed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReloading(state: MutableState<Boolean>) = state.value

private fun writeReloading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readPaying(state: MutableState<Boolean>) = state.value

private fun writePaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVisible(state: MutableState<Boolean>) = state.value

private fun writeVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// The account key ties an order to the server, profile id and cache epoch it was opened with.
private fun verifyAccount(session: ServerSession, accountKey: String) {
    // check throws IllegalStateException with this message when logged out or when the NUL-joined
    // key no longer matches; a missing profile id compares as an empty segment.
    check(
        session.loggedIn &&
            accountKey == session.baseUrl + "\u0000" + (session.profile?.optString("id") ?: "") + "\u0000" + session.readCacheEpoch
    ) {
        "登录状态或服务连接已改变，请重新核对原订单"
    }
}

internal suspend fun accountRequest(
    session: ServerSession,
    accountKey: String,
    path: String,
    method: String = "GET",
    body: JSONObject? = null
): String {
    // Checking both before and after the suspended request means a session switch during the call
    // discards the response instead of writing it into the order state.
    verifyAccount(session, accountKey)
    val response = session.request(path, method, body)
    verifyAccount(session, accountKey)
    return response
}

internal suspend fun load(
    orderPath: String,
    session: ServerSession,
    accountKey: String,
    order: MutableState<JSONObject?>,
    reloading: MutableState<Boolean>,
    paying: MutableState<Boolean>,
    onSubmitted: State<(JSONObject) -> Unit>
) {
    val data = JSONObject(accountRequest(session, accountKey, "$orderPath/lifecycle"))
    // The order and both flags are written before getJSONObject("payment") runs, so a response
    // without payment still updates the screen and then throws into action's error handler.
    writeOrder(order, data)
    writeReloading(reloading, false)
    writePaying(paying, false)
    readCallback(onSubmitted).invoke(data.getJSONObject("payment"))
}

private fun action(
    processing: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    session: ServerSession,
    accountKey: String,
    message: MutableState<String>,
    block: suspend () -> Unit
) {
    // Returns silently while a previous action runs or outside processing is set, so a double tap
    // launches only one coroutine.
    if (readBusy(busy) || processing) return
    writeBusy(busy, true)
    scope.launch {
        try {
            verifyAccount(session, accountKey)
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // Other failures, including the account check and JSON parsing, become the shown
            // message, with a fixed fallback when the exception has no message.
            writeMessage(message, error.message ?: "结果待核对，请稍后查询原订单")
        } finally {
            writeBusy(busy, false)
        }
    }
}

private fun confirmAction(
    orderPath: String,
    session: ServerSession,
    accountKey: String,
    order: MutableState<JSONObject?>,
    reloading: MutableState<Boolean>,
    paying: MutableState<Boolean>,
    onSubmitted: State<(JSONObject) -> Unit>,
    message: MutableState<String>,
    processing: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    action(processing, scope, busy, session, accountKey, message) {
        // Clearing the old message first means a successful reload leaves no stale error on
        // screen.
        writeMessage(message, "")
        load(orderPath, session, accountKey, order, reloading, paying, onSubmitted)
    }
}
