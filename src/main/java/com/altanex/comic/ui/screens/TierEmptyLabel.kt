/*
 * Renders a muted-white line inside a lazy list item that says no plans of the selected tier are
 * currently available to buy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.mutedWhite

internal class TierEmptyLabel(
    private val selectedTier: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = "当前暂无可购买的${selectedTier}方案",
            color = mutedWhite
        )
    }
}
