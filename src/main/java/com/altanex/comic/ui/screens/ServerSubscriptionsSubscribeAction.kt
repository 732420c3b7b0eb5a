/*
 * Packages the state and callbacks for subscribing to one subscription, given as a JSONObject,
 * into a no-argument function suited to a click handler; each call forwards all of them to
 * bindSubscribeAction in the same order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSubscriptionFlow

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class ServerSubscriptionsSubscribeAction(
    private val busy: MutableState<Boolean>,
    private val flow: ServerSubscriptionFlow,
    private val subscription: JSONObject,
    private val onSubscribe: (Any, String) -> Unit,
    private val onDone: (String) -> Unit,
    private val message: MutableState<String>,
    private val loaded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val expanded: MutableState<Boolean?>,
) : () -> Unit {
    override fun invoke() {
        return bindSubscribeAction(busy, flow, subscription, onSubscribe, onDone, message, loaded, scope, expanded)
    }
}
