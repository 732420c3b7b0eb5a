/*
 * Supplies a fixed lazy-list row: a section heading for the income and spending log covering the
 * last thirty days.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.SectionHeading

internal object IncomeSpendingHeading {
    val content: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(title = "收支明细", subtitle = "近 30 天")
    }
}
