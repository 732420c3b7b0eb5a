/*
 * Runs a loop that calls load every five seconds with the shared order state, skipping any round
 * where this screen or its parent is busy. A failed automatic load only sets
 * automaticRefreshFailed, and the loop keeps going.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.data.ServerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * 每 5 秒在页面空闲时自动刷新订单状态，刷新失败时标记自动刷新失败。
 */
suspend fun pollServerOrder(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    parentIsBusy: State<Boolean>,
    path: String,
    server: ServerSession,
    accountKey: String,
    lifecycle: MutableState<JSONObject?>,
    closeUncertain: MutableState<Boolean>,
    automaticRefreshFailed: MutableState<Boolean>,
    notifyChanged: State<(JSONObject) -> Unit>
) {
    while (scope.isActive) {
        // Waiting first means the earliest automatic load comes five seconds after the loop
        // starts.
        delay(5_000)
        if (!busy.value && !parentIsBusy.value) {
            try {
                load(path, server, accountKey, lifecycle, closeUncertain, automaticRefreshFailed, notifyChanged)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                automaticRefreshFailed.value = true
            }
        }
    }
}
