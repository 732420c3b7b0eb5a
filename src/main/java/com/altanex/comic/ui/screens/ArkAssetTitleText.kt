/*
 * Renders one filter label inside a row, picking its colour from a plain string comparison of
 * filter and value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite

/**
 * The match is exact, so filter "Ready" against value "ready" stays mutedWhite.
 */
private class ArkAssetTitleText(private val title: String, private val filter: String, private val value: String) {
    // Highlights the label when its value is the active filter.
    @Composable
    fun RowScope.invoke() = Text(
        title,
        color = if (filter == value) cyan else mutedWhite
    )
}
