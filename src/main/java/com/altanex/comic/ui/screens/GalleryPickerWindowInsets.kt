/*
 * Supplies zero insets on every side, so the picker applies no window padding.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable

@Composable
internal fun galleryPickerWindowInsets(): WindowInsets =
    WindowInsets(0, 0, 0, 0)
