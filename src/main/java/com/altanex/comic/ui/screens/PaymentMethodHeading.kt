/*
 * Supplies a fixed lazy-list row: a payment-method section heading with no subtitle.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.SectionHeading

internal object PaymentMethodHeading {
    /**
     * The call leaves out subtitle and relies on SectionHeading's default for it.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "支付方式")
    }
}
