/*
 * Draws a pill-shaped, cyan-outlined row that fills its parent's bounds and shows a style name on
 * one line. When an edit callback is supplied, the whole pill becomes clickable and a chevron
 * glyph follows the text. When the callback is null, the row is a static label with no click
 * handling and no chevron.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.theme.cyan

@Composable
private fun ExpandablePromptRow(style: String, onEditStyle: (() -> Unit)?) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(50))
            .border(0.5.dp, cyan, RoundedCornerShape(50))
            .then(if (onEditStyle != null) Modifier.clickable(onClick = onEditStyle) else Modifier)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text only the width left after the padding and the chevron, so a
        // long name ends in an ellipsis instead of pushing the glyph out.
        Text(
            style,
            color = cyan,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        if (onEditStyle != null) {
            LanhuGlyph(
                "chevron_down",
                cyan,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(12.dp),
            )
        }
    }
}
