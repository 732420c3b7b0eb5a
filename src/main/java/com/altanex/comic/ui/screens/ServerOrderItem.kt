/*
 * Renders one order of an account's list as a lazy list item holding a ServerOrderLifecycleCard.
 * Card changes reach onChanged with false, the flag the lookup item sets to true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key

import org.json.JSONObject

internal class ServerOrderItem(
    private val accountKey: String,
    private val order: JSONObject,
    private val busy: Boolean,
    private val onChanged: (JSONObject, Boolean) -> Unit,
    private val onManageSubscriptions: () -> Unit
) {
    // Lazy list item for one order of the account's order list.
    val content: @Composable LazyItemScope.() -> Unit = {
        key(accountKey, order.getString("id")) {
            // The enclosing key on account and order id makes the card's remembered state follow
            // the order; an order without an id makes getString throw.
            ServerOrderLifecycleCard(
                record = order,
                accountKey = accountKey,
                parentBusy = busy,
                onChanged = { changedOrder: JSONObject -> onChanged(changedOrder, false) },
                onManageSubscription = onManageSubscriptions
            )
        }
    }
}
