/*
 * Small pieces of the work detail media and the creator works list: the play and expand glyphs
 * drawn over a media tile, and the loading or error line of a list with its retry action.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/** The play glyph over a paused video; description is read out for it. */
@Composable
internal fun CreationPlayGlyph(description: String, modifier: Modifier = Modifier) {
    Icon(Icons.Filled.PlayArrow, contentDescription = description, modifier = modifier.size(32.dp), tint = paperWhite)
}

/** The expand (fullscreen) glyph in a media tile's corner; description is read out for it. */
@Composable
internal fun CreationExpandGlyph(description: String, modifier: Modifier = Modifier) {
    Icon(Icons.Filled.Fullscreen, contentDescription = description, modifier = modifier.size(22.dp), tint = paperWhite)
}

/** A list's request state: a loading line while busy, otherwise the error (if any) with a retry. */
@Composable
internal fun RequestStatus(busy: Boolean, error: String, onRetry: () -> Unit) {
    when {
        busy -> Text("正在加载…", Modifier.padding(12.dp), color = mutedWhite, fontSize = 13.sp)
        error.isNotBlank() -> Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(error, Modifier.weight(1f), color = coral, fontSize = 13.sp)
            TextButton(onClick = onRetry) { Text("重试") }
        }
    }
}
