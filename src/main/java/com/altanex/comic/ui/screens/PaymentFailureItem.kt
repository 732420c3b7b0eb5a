/*
 * Wraps the payment-failure switch in a settings row with no click action of its own, so only the
 * switch changes the value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.model.VirtualSession

@Composable
fun LazyItemScope.PaymentFailureItem(
    session: VirtualSession,
) {
    ProfileSettingRow(
        title = "模拟支付失败",
        onClick = null,
        value = { PaymentFailureSwitch(session) },
    )
}
