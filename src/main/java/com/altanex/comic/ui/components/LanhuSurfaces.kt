/*
 * Builds the drawing styles for the Lanhu surfaces. One is a gradient brush for the selected tab.
 * Another is a capsule header with a squashed radial glow and a diagonal gradient border. The last
 * is a shortcut tile that stacks a dark fill, the inset glass edge and a hairline border.
 */
package com.altanex.comic.ui.components

import androidx.compose.ui.graphics.Shader
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LinearGradientShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

/** Linear gradient brush for the selected tab, scaled to the drawn bounds. */
internal val LanhuSelectedTabBrush: Brush = object : ShaderBrush() {
    // A new shader is made for each size, so the endpoints are fractions of the bounds. A 200×40
    // tab runs from about (29.8, 12.6) to (136.6, 25.2).
    override fun createShader(size: Size): Shader = LinearGradientShader(
        from = Offset(size.width * 0.14912f, size.height * 0.31502f),
        to = Offset(size.width * 0.68321f, size.height * 0.63010f),
        colors = listOf(Color(0xFFB9AEFD), Color(0xFFACDDEC), Color(0xFF7AE6D9)),
        colorStops = listOf(0.00000f, 0.59135f, 0.92789f)
    )
}

/** Capsule glass surface with a flattened radial glow and a gradient border. */
internal fun Modifier.lanhuHeaderGlass(): Modifier {
    // A 50% corner on every side turns any rectangle into a capsule.
    val shape = RoundedCornerShape(50)
    // With drawWithCache, the radius, center and glow brush are rebuilt only when the size
    // changes, not on every frame.
    return clip(shape).drawWithCache {
        val radius = size.width * 0.51f
        val center = Offset(x = size.width * 0.52f, y = size.height * 0.49f)
        val glow = Brush.radialGradient(
            colorStops = arrayOf(
                0.00f to Color(0xA52C6068),
                0.40f to Color(0x85234C57),
                1.00f to Color.Transparent
            ),
            center = center,
            radius = radius
        )
        onDrawBehind {
            // The dark fill is drawn first, so the glow blends over it.
            drawRect(Color(0xE6080B16))
            // Content is clipped to the capsule, so the vertically scaled glow stays inside it.
            withTransform({
                // Only the vertical axis is scaled, around the glow center. A 300×60 header gets
                // radius 153 and scaleY ≈ 60/283 ≈ 0.21. The 306px-tall circle becomes about 65px,
                // slightly taller than the capsule, and the clip cuts off the excess.
                scale(
                    scaleX = 1f,
                    scaleY = size.height / (radius * 1.85f),
                    pivot = center
                )
            }) {
                drawCircle(glow, radius = radius, center = center)
            }
        }
    }.border(
        1.dp,
        Brush.linearGradient(
            colorStops = arrayOf(
                0.00f to Color(0xB2858891),
                0.24f to Color(0x28414B56),
                0.53f to Color(0x784F606C),
                0.74f to Color(0x18171B25),
                1.00f to Color(0xC58A8D99)
            )
        ),
        shape
    )
}

/** Rounded shortcut tile with an inset glass edge and a gradient hairline border. */
internal fun Modifier.lanhuShortcutSurface(): Modifier {
    val shape = RoundedCornerShape(12.dp)
    // Modifiers apply in order. The clip shapes everything after it, the glass edge draws over the
    // solid fill, and the border, clear at the top and light at the bottom, draws last.
    return clip(shape).background(Color(0xFF22222C)).designInsetGlassEdge().border(0.5.dp, Brush.verticalGradient(listOf(Color(0x006F6F6F), Color(0xFFD5D5D5))), shape)
}
