package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.mutedWhite

/**
 * Trailing slot content for a setting row that shows the muted label "virtual binding" in place of
 * a value.
 */
internal val VirtualBindingValue: @Composable RowScope.() -> Unit = {
    Text("虚拟绑定", color = mutedWhite)
}
