package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.mutedWhite

/**
 * Trailing slot content for a setting row that shows the muted label "demo only" in place of a
 * value.
 */
internal val DemoOnlyValue: @Composable RowScope.() -> Unit = {
    Text("仅演示", color = mutedWhite)
}
