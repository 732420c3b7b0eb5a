/*
 * Supplies a fixed lazy-list row: a 14 sp muted label that titles the payment-method list.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite

internal object PaymentMethodLabel {
    /**
     * It has the same wording as the heading in PaymentMethodHeading, but as
     * plain text.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "支付方式",
            color = mutedWhite,
            fontSize = 14.sp,
        )
    }
}
