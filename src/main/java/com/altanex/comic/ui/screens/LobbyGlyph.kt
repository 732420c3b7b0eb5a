/*
 * Small named glyphs for dialog chrome (close, refresh) and BrushIcon, which draws one in outline
 * (open) or filled form, at full size (boost) or inset within its box.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

enum class LobbyGlyph(val outline: ImageVector, val filled: ImageVector) {
    Close(Icons.Outlined.Close, Icons.Filled.Close),
    Refresh(Icons.Outlined.Refresh, Icons.Filled.Refresh),
}

@Composable
fun BrushIcon(glyph: LobbyGlyph, contentDescription: String?, open: Boolean, tint: Color, boost: Boolean, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Icon(if (open) glyph.outline else glyph.filled, contentDescription, Modifier.fillMaxSize().padding(if (boost) 0.dp else 3.dp), tint = tint)
    }
}
