/*
 * Supplies a fixed lazy-list row: a cyan notice, in the default text style, that payment is
 * simulated and charges no real money.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.cyan

internal object VirtualPaymentNotice {
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "虚拟支付 · 不扣真实款项",
            color = cyan,
        )
    }
}
