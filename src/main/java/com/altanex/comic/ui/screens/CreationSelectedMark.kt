/*
 * The round check mark drawn beside the chosen row of a creation picker.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.altanex.comic.ui.theme.cyan

/** The caller sizes the mark through modifier; the check fills three quarters of it. */
@Composable
internal fun CreationSelectedMark(modifier: Modifier = Modifier) {
    Box(modifier.clip(CircleShape).background(cyan), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.Black, modifier = Modifier.fillMaxSize(0.75f))
    }
}
