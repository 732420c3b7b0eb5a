/*
 * Draws a 40dp round action button with a vertical fill gradient and a thin gradient rim, and
 * centres one icon inside it. The label both chooses which kind of icon is drawn and serves as its
 * accessibility description. tint and iconSize pass unchanged to whichever icon is chosen.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.theme.paperWhite

internal class CreationResultCircleActionContent(
    val label: String,
    val tint: Color,
    val iconSize: Dp,
    val icon: ImageVector,
) {
    @Composable
    fun invoke() {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.12f), Color.Black.copy(alpha = 0.16f))), CircleShape)
                    .border(
                        0.5.dp,
                        Brush.linearGradient(
                            listOf(paperWhite.copy(alpha = 0.35f), Color.Transparent, paperWhite.copy(alpha = 0.30f)),
                        ),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Only the two exact label strings compared here take the LanhuGlyph branch with
                // the "edit" name, and icon is ignored for them. Any other label, including an
                // empty one, draws socialOutlineIcon(icon) instead.
                if (label == "重新编辑" || label == "再次创作") LanhuGlyph("edit", tint, Modifier.size(iconSize), label) else Icon(imageVector = socialOutlineIcon(icon), contentDescription = label, modifier = Modifier.size(iconSize), tint = tint)
            }
    }
}
