/*
 * Renders the order-history button, which flags the orders view as shown and hands a reload to the
 * state's action.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun OrdersButtonItem(state: ServerPaymentEntryState) {
    // showOrders is set synchronously on click, before the reload block is passed to action; the
    // button is disabled while busy.
    TextButton(
        onClick = {
            state.showOrders = true
            state.action {
                state.reload()
            }
        },
        enabled = !state.busy
    ) {
        Text(
            text = "历史订单",
            color = InkAccentWarm,
            fontSize = 14.sp
        )
    }
}
