/*
 * Sends a cancel for one record using the key stored when its cancel button was pressed, refreshes
 * entitlements, then shows a fixed confirmation.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSubscriptionFlow
import org.json.JSONObject

private class SubscriptionCancelAction(
    private val flow: ServerSubscriptionFlow,
    private val record: JSONObject,
    private val onEntitlementsChanged: @JvmSuppressWildcards suspend () -> Unit,
    private val cancelKey: MutableState<String>,
    private val message: MutableState<String>,
) {

    suspend operator fun invoke() {
        val id = record.getString("id")
        val key = cancelKey.value
        flow.cancel(id, key)
        onEntitlementsChanged()
        // This is reached only after both calls return, so a failure in either leaves the old
        // message.
        message.value = "取消请求已提交，请以协议状态为准"
    }
}
