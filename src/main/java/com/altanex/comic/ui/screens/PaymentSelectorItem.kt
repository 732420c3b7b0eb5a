/*
 * Renders the payment-method selector and stores the chosen provider code on the shared content.
 * Its controls lock while the state is busy or a payment is pending.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun PaymentSelectorItem(
    state: ServerPaymentEntryState,
    hasPending: Boolean,
    paymentLabel: String,
    paymentMethods: Set<String>,
    methodsKnown: Boolean
) {
    PaymentSelector(
        selected = paymentLabel,
        availableMethods = paymentMethods,
        textSize = 13.sp,
        controlsEnabled = !state.busy && !hasPending,
        allowClick = methodsKnown,
        onSelected = { label ->
            state.choose {
                // Only the exact label "微信支付" gives WECHAT; every other label, including
                // unexpected ones, falls back to ALIPAY.
                state.content.preferredProvider = if (label == "微信支付") "WECHAT" else "ALIPAY"
            }
        }
    )
}
