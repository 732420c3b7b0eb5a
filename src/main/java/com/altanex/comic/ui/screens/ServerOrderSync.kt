/*
 * Posts a sync request, then reloads, so the order state shown is read after the server has
 * handled the sync.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

/**
 * 向服务器提交订单同步请求，随后重新加载订单状态并提示用户核对。
 */
internal suspend fun syncServerOrder(
    path: String,
    server: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    automaticRefreshFailed: MutableState<Boolean>,
    notifyChanged: State<(JSONObject) -> Unit>,
    message: MutableState<String>
) {
    // For path p the request goes to p/sync. If this call throws, load and the message are
    // skipped.
    accountRequest(server, accountKey, "$path/sync", "POST")
    load(path, server, accountKey, lifecycle, closeUncertain, automaticRefreshFailed, notifyChanged)
    message.value = "已提交查单，请核对订单状态"
}
