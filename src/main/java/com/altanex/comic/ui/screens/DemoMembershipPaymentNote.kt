/*
 * Supplies a fixed lazy-list row: small dim text saying simulated payment turns on demo membership
 * benefits once, with no auto-renewal and no real bill.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.dimWhite

internal object DemoMembershipPaymentNote {
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "虚拟支付完成后演示会员权益生效。本次为单次开通，不签约自动扣款，不产生真实账单。",
            color = dimWhite,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
