/*
 * Turns a width in dp into a media grid column count.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun mediaColumnCount(width: Dp, phoneColumns: Int): Int = when {
    // For example, 720dp with 3 phone columns gives 720/120 = 6 columns.
    width >= 540.dp -> (width / (360.dp / phoneColumns)).toInt()
    width < 272.dp -> (width / (272.dp / phoneColumns)).toInt().coerceAtLeast(1)
    else -> phoneColumns
}
