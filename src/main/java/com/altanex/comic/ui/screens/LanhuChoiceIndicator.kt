/*
 * Draws two small Compose canvas graphics: a round choice indicator and a gray placeholder avatar.
 * The indicator toggles on tap and shows either a filled circle with a check mark or a thin
 * outline. Neither composable holds state, so the caller keeps selected and updates it from
 * onChange.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkBlack
import com.altanex.comic.ui.theme.mutedWhite

@Composable
@Suppress("LongMethod", "CyclomaticComplexMethod")
fun LanhuChoiceIndicator(
    selected: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    radio: Boolean = false,
    canvasSize: Dp = 15.dp,
    accent: Color? = null,
    borderColor: Color = mutedWhite
) {
    // The 24 dp box is the tap target and centers the smaller canvas, so the hit area stays 24 dp
    // whatever canvasSize is; radio only switches the accessibility role.
    Box(
        modifier = modifier
            .size(24.dp)
            .toggleable(
                value = selected,
                enabled = enabled,
                role = if (radio) Role.RadioButton else Role.Checkbox,
                onValueChange = onChange
            ),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.size(canvasSize)) {
            // Using the shorter side keeps the circle inside a non-square canvas.
            val radius = size.minDimension / 2f
            if (selected) {
                // A given accent replaces the default two-color horizontal gradient.
                if (accent != null) {
                    drawCircle(color = accent, radius = radius)
                } else {
                    drawCircle(
                        brush = Brush.horizontalGradient(
                            colors = listOf(Color(0xFFB7A7F7), cyan)
                        ),
                        radius = radius
                    )
                }
                // Check mark
                val path = Path().apply {
                    // Check-mark points are fractions of the canvas, so the mark scales with
                    // canvasSize; at 15 dp it starts about 4 dp from the left edge.
                    moveTo(size.width * 0.27f, size.height * 0.51f)
                    lineTo(size.width * 0.43f, size.height * 0.66f)
                    lineTo(size.width * 0.74f, size.height * 0.34f)
                }
                drawPath(path, inkBlack, style = Stroke(width = 1.4.dp.toPx()))
            } else {
                // A stroke is centered on the circle's edge, so shrinking the radius by half the 1
                // dp width keeps it from being clipped by the canvas bounds.
                drawCircle(borderColor, radius = radius - 0.5.dp.toPx(), style = Stroke(1.dp.toPx()))
            }
        }
    }
}

@Composable
fun DefaultProfileAvatar(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Every shape is a fraction of the canvas size, so the modifier's size sets the avatar's
        // scale.
        val color = Color(0xFF858585)
        drawCircle(
            color = color,
            radius = size.width * 0.135f,
            center = Offset(size.width * 0.5f, size.height * 0.38f)
        )
        // The oval is horizontally centered because 0.275 + 0.45 / 2 = 0.5.
        drawOval(
            color = color,
            topLeft = Offset(size.width * 0.275f, size.height * 0.58f),
            size = androidx.compose.ui.geometry.Size(size.width * 0.45f, size.height * 0.18f)
        )
    }
}
