/*
 * Trailing slot content for a setting row that shows a fixed numeric string in muted white.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.mutedWhite

internal val UserIdValue: @Composable RowScope.() -> Unit = {
    Text("172881", color = mutedWhite)
}
