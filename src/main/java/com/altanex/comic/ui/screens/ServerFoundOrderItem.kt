/*
 * Shows the order returned by an id lookup as a lazy list item: a label above a
 * ServerOrderLifecycleCard for the record. Changes reported by the card go to onChanged with true
 * as the second argument, which marks them as coming from the lookup result rather than the order
 * list.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.Cyan

import org.json.JSONObject

internal class ServerFoundOrderItem(
    private val accountKey: String,
    private val record: JSONObject,
    private val busy: Boolean,
    private val onChanged: (JSONObject, Boolean) -> Unit,
    private val onManageSubscriptions: () -> Unit
) {
    // Lazy list item showing the order found by id lookup.
    val content: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "找到的订单", color = Cyan, fontSize = 12.sp)
            // Keyed by account and order id so the card state follows the looked-up order.
            key(accountKey, "lookup", record.getString("id")) {
                ServerOrderLifecycleCard(
                    record,
                    accountKey,
                    busy,
                    { order: JSONObject -> onChanged(order, true) },
                    onManageSubscriptions
                )
            }
        }
    }
}
