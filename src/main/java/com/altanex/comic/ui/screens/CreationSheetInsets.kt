/*
 * Supplies the sheet's window insets: safe-drawing insets limited to the horizontal and bottom
 * edges, leaving the top edge out.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.runtime.Composable

internal object CreationSheetInsets : @Composable () -> WindowInsets {
    @Composable
    override fun invoke(): WindowInsets {
        return WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
    }
}
