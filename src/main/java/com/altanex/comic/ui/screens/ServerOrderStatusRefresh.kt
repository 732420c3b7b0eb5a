/*
 * Reloads the order through load when asked, then tells the user the status was updated.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun refreshServerOrderStatus(
    path: String,
    server: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    automaticRefreshFailed: MutableState<Boolean>,
    notifyChanged: State<(JSONObject) -> Unit>,
    message: MutableState<String>
) {
    load(path, server, accountKey, lifecycle, closeUncertain, automaticRefreshFailed, notifyChanged)
    // This runs only if load returns normally; an exception from load propagates and leaves
    // message unchanged.
    message.value = "订单状态已更新"
}
