/*
 * Draws one icon for each MainTab value on a 32dp canvas, using shapes plotted on a 32 x 32 grid
 * and multiplied by a shared scale factor. CreativeTabIcon picks the shape for the tab. An active
 * tab gets a diagonal cyan-to-lime gradient, while an inactive one gets a translucent muted-white
 * outline. Detail marks are drawn last in the cutout colour so they sit on top of the main shape.
 * drawAdaptiveStroke is the helper for shapes that are stroked in both states.
 */
package com.altanex.comic.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.MainTab
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.Lime
import com.altanex.comic.ui.theme.MutedWhite

@Composable
private fun CreativeTabIcon(
    tab: MainTab,
    active: Boolean,
) {
    // This colour is MutedWhite at 46% alpha. It serves as both the inactive outline colour and
    // the inactive cutout colour, so an inactive icon is one flat colour.
    val inactive = MutedWhite.copy(alpha = 0.46f)
    Canvas(Modifier.size(32.dp)) {
        // Icon shapes are laid out on a 32 x 32 grid and scaled to the canvas.
        val scale = size.minDimension / 32f
        // Maps grid coordinates to pixels. For example, if the canvas measures 64px, scale is 2
        // and point(16f, 16f) becomes Offset(32f, 32f).
        fun point(x: Float, y: Float) = Offset(x * scale, y * scale)
        // The gradient endpoints are grid points, so the diagonal always runs from (4, 5) to (28,
        // 26) of the icon, whatever size the canvas is.
        val activeBrush = Brush.linearGradient(
            colors = listOf(Cyan, Lime),
            start = point(4f, 5f),
            end = point(28f, 26f),
        )
        // The outline width is 2.45 grid units, so it grows with the icon; at scale 2 it is 4.9px.
        val stroke = Stroke(width = scale * 2.45f, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // When active, details are drawn in InkBlack so they contrast with the gradient fill. When
        // inactive, they match the outline colour.
        val cutout = if (active) InkBlack else inactive

        when (tab) {
            // The shape is a closed outline from ten segments. On top of it go a cross made of two
            // 4-unit lines centred at (10.1, 16.2) and a dot at (22.1, 15.6).
            MainTab.HOME -> {
                val path = Path().apply {
                    moveTo(7f * scale, 10.1f * scale)
                    cubicTo(9.1f * scale, 7.7f * scale, 11.8f * scale, 8.4f * scale, 14.1f * scale, 9.7f * scale)
                    cubicTo(15.4f * scale, 10.4f * scale, 17f * scale, 10.4f * scale, 18.3f * scale, 9.7f * scale)
                    cubicTo(20.7f * scale, 8.4f * scale, 23.4f * scale, 7.7f * scale, 25.4f * scale, 10.1f * scale)
                    cubicTo(27.2f * scale, 12.4f * scale, 27.8f * scale, 19.3f * scale, 26.2f * scale, 22.2f * scale)
                    cubicTo(24.9f * scale, 24.5f * scale, 22.6f * scale, 23.7f * scale, 20.8f * scale, 21.1f * scale)
                    lineTo(18.9f * scale, 18.2f * scale)
                    lineTo(13.4f * scale, 18.2f * scale)
                    lineTo(11.5f * scale, 21.1f * scale)
                    cubicTo(9.7f * scale, 23.7f * scale, 7.4f * scale, 24.5f * scale, 6.1f * scale, 22.2f * scale)
                    cubicTo(4.6f * scale, 19.3f * scale, 5.2f * scale, 12.4f * scale, 7f * scale, 10.1f * scale)
                    close()
                }
                // The path is closed by close(), so it can be filled when active. When inactive it
                // is only outlined.
                if (active) drawPath(path, activeBrush) else drawPath(path, inactive, style = stroke)
                drawLine(cutout, point(10.1f, 14.2f), point(10.1f, 18.2f), strokeWidth = 2.2f * scale, cap = StrokeCap.Round)
                drawLine(cutout, point(8.1f, 16.2f), point(12.1f, 16.2f), strokeWidth = 2.2f * scale, cap = StrokeCap.Round)
                drawCircle(cutout, radius = 1.35f * scale, center = point(22.1f, 15.6f))
            }
            // Both paths here are open, so they are always stroked, never filled. The bubble
            // passes a 3-unit override, which replaces the 2.45-unit default stroke.
            MainTab.COMMUNITY -> {
                val bubble = Path().apply {
                    moveTo(5f * scale, 15.2f * scale)
                    cubicTo(5f * scale, 10.6f * scale, 10f * scale, 9.1f * scale, 13.1f * scale, 12.3f * scale)
                    lineTo(18.8f * scale, 18.2f * scale)
                    cubicTo(21.9f * scale, 21.4f * scale, 27f * scale, 19.7f * scale, 27f * scale, 15.2f * scale)
                    cubicTo(27f * scale, 10.6f * scale, 22f * scale, 9.1f * scale, 18.9f * scale, 12.3f * scale)
                    lineTo(13.2f * scale, 18.2f * scale)
                    cubicTo(10.1f * scale, 21.4f * scale, 5f * scale, 19.7f * scale, 5f * scale, 15.2f * scale)
                }
                drawAdaptiveStroke(stroke, active, activeBrush, inactive, bubble, Stroke(width = scale * 3f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // This is a 4-unit horizontal dash at y 24.5, drawn with a thinner 2.2-unit
                // round-capped stroke.
                val minute = Path().apply {
                    moveTo(14f * scale, 24.5f * scale)
                    lineTo(18f * scale, 24.5f * scale)
                }
                drawAdaptiveStroke(stroke, active, activeBrush, inactive, minute, Stroke(width = scale * 2.2f, cap = StrokeCap.Round))
            }
            MainTab.LIBRARY -> {
                // This is a rounded rectangle spanning x 5.5 to 26.5 and y 5 to 27, with curved
                // corners of about 2 units.
                val book = Path().apply {
                    moveTo(9.2f * scale, 5f * scale)
                    cubicTo(7f * scale, 5f * scale, 5.5f * scale, 6.7f * scale, 5.5f * scale, 9f * scale)
                    lineTo(5.5f * scale, 23.3f * scale)
                    cubicTo(5.5f * scale, 25.6f * scale, 7f * scale, 27f * scale, 9.2f * scale, 27f * scale)
                    lineTo(22.7f * scale, 27f * scale)
                    cubicTo(25f * scale, 27f * scale, 26.5f * scale, 25.5f * scale, 26.5f * scale, 23.2f * scale)
                    lineTo(26.5f * scale, 9f * scale)
                    cubicTo(26.5f * scale, 6.7f * scale, 25f * scale, 5f * scale, 22.7f * scale, 5f * scale)
                    close()
                }
                if (active) drawPath(book, activeBrush) else drawPath(book, inactive, style = stroke)
                // An open downward curve from (12.1, 10.1) to (19.9, 10.1) that dips to y 14.9. It
                // is stroked in the cutout colour over the book.
                val cover = Path().apply {
                    moveTo(12.1f * scale, 10.1f * scale)
                    cubicTo(12.4f * scale, 13.4f * scale, 14f * scale, 14.9f * scale, 16f * scale, 14.9f * scale)
                    cubicTo(18f * scale, 14.9f * scale, 19.6f * scale, 13.4f * scale, 19.9f * scale, 10.1f * scale)
                }
                drawPath(cover, cutout, style = Stroke(width = 2.2f * scale, cap = StrokeCap.Round))
                // This tab runs from x 24.8 to 27.7, so it crosses the book's right edge at 26.5
                // and sticks out by 1.2 units.
                drawLine(cutout, point(24.8f, 18f), point(27.7f, 18f), strokeWidth = 2f * scale, cap = StrokeCap.Round)
            }
            MainTab.PROFILE -> {
                // Each moveTo starts a separate subpath: a base line at y 25, an arch rising to y
                // 6.8, and a short diagonal. No override is passed, so the 2.45-unit stroke
                // applies.
                val profile = Path().apply {
                    moveTo(7f * scale, 25f * scale)
                    lineTo(25f * scale, 25f * scale)
                    moveTo(7.7f * scale, 24.7f * scale)
                    lineTo(7.7f * scale, 16.7f * scale)
                    cubicTo(7.7f * scale, 10.7f * scale, 11.1f * scale, 6.8f * scale, 16f * scale, 6.8f * scale)
                    cubicTo(21.1f * scale, 6.8f * scale, 24.3f * scale, 10.7f * scale, 24.3f * scale, 16.7f * scale)
                    lineTo(24.3f * scale, 24.7f * scale)
                    moveTo(18.8f * scale, 11.4f * scale)
                    lineTo(22.1f * scale, 14.7f * scale)
                }
                drawAdaptiveStroke(stroke, active, activeBrush, inactive, profile)
            }
            MainTab.CREATE -> {
                // The circle has radius 11.5 around the grid centre, leaving a 4.5-unit margin to
                // the 32-unit edge. It is filled when active and outlined when inactive.
                if (active) drawCircle(activeBrush, 11.5f * scale, point(16f, 16f))
                else drawCircle(inactive, 11.5f * scale, point(16f, 16f), style = stroke)
                // A 3-unit diagonal from lower left to upper right, with a short 2-unit stroke
                // near its lower end.
                drawLine(cutout, point(11.1f, 20.3f), point(20.9f, 10.5f), strokeWidth = 3f * scale, cap = StrokeCap.Round)
                drawLine(cutout, point(10.2f, 21.3f), point(13.3f, 20.6f), strokeWidth = 2f * scale, cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * Always strokes the path, never fills it. It uses the gradient brush when active and the flat
 * colour otherwise. strokeOverride defaults to stroke, so stroke only takes effect when no
 * override is passed.
 */
private fun DrawScope.drawAdaptiveStroke(
    stroke: Stroke,
    active: Boolean,
    activeBrush: Brush,
    inactive: Color,
    path: Path,
    strokeOverride: Stroke = stroke,
) {
    if (active) drawPath(path, activeBrush, style = strokeOverride) else drawPath(path, inactive, style = strokeOverride)
}
