/*
 * Draws the grey close glyph for a creation sheet's dismiss button at 22 dp, shifted 6 dp toward
 * the end edge.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class CreationSheetCloseIcon(private val title: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val iconModifier = Modifier.offset(x = 6.dp).size(22.dp)
        // The content description joins a fixed word with the sheet title, so accessibility
        // services name which sheet the button closes.
        Icon(imageVector = Icons.Outlined.Close, contentDescription = "关闭$title", modifier = iconModifier, tint = Color(0xFF999999))
    }
}
