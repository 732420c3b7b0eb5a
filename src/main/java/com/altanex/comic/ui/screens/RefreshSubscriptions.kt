/*
 * Refreshes the subscription flow, then sets loaded to true; if refresh throws, loaded keeps its
 * previous value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSubscriptionFlow

internal suspend fun refreshSubscriptions(flow: ServerSubscriptionFlow, loaded: MutableState<Boolean>) {
    flow.refresh()
    loaded.value = true
}
