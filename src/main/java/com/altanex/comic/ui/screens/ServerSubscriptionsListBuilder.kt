/*
 * Wraps the subscription list's shared screen state into an object usable wherever a LazyListScope
 * builder lambda is expected. Each call hands every captured value, plus the receiving scope, to
 * bindLazyList in a fixed order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSubscriptionFlow

import kotlinx.coroutines.CoroutineScope

internal class ServerSubscriptionsListBuilder(
    private val flow: ServerSubscriptionFlow,
    private val loaded: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val message: MutableState<String>,
    private val selectedId: MutableState<String?>,
    private val pending: MutableState<PendingAppleSubscription?>,
    private val query: MutableState<String?>,
    private val expanded: MutableState<Boolean?>,
    private val onEntitlementsChanged: suspend () -> Unit,
) : (LazyListScope) -> Unit {
    /**
     * The caller's own MutableState holders are passed on, so writes made through them reach the
     * caller's state.
     */
    override fun invoke(p1: LazyListScope) {
        return bindLazyList(flow, loaded, busy, scope, message, selectedId, pending, query, expanded, onEntitlementsChanged, p1)
    }
}
