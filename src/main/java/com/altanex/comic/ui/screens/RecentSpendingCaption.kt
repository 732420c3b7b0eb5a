/*
 * Supplies a fixed lazy-list row: a small, muted caption that totals the inspiration points spent
 * in the last thirty days.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.mutedWhite

internal object RecentSpendingCaption {
    /**
     * Created once when the object loads, then reused by every caller.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(text = "最近 30 天 · 共消耗 38 灵感值", color = mutedWhite, style = MaterialTheme.typography.bodySmall)
    }
}
