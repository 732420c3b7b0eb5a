/*
 * Supplies a button label that shows the deselect text when the item is selected and the select
 * text otherwise, both in the theme's cyan.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.cyan

internal class SelectionButtonLabel(private val selected: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (selected) {
                "取消选择"
            } else {
                "选择此素材"
            },
            color = cyan,
        )
    }
}
