/*
 * Syncs the chosen subscription, then runs the entitlements callback, then sets a status message.
 * The id must not be null, or the !! throws before any step runs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSubscriptionFlow

internal suspend fun syncSubscription(
    flow: ServerSubscriptionFlow,
    id: String?,
    onEntitlementsChanged: suspend () -> Unit,
    message: MutableState<String>,
) {
    flow.sync(id!!)
    onEntitlementsChanged()
    message.value = "已查询原签约，请核对当前状态"
}
