/*
 * Draws an inset bevel behind a composable's content. Dark gradients along the top and left edges
 * fade inward, and faint white gradients sit on the bottom and right, so the surface looks pressed
 * in.
 */
package com.altanex.comic.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

fun Modifier.designInsetGlassEdge(): Modifier = drawBehind {
    // The band is 8dp, but never more than half the smaller side, so opposite bands cannot
    // overlap. At density 1, a 40×10px box gets a 5px band instead of 8px.
    val band = 8.dp.toPx().coerceAtMost(minOf(size.width / 2f, size.height / 2f))
    // The top shadow fades from 25% black at the edge to clear at band depth. It stacks with the
    // left band in the top-left corner, so that corner looks darker.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Black.copy(alpha = 0.25f), Color.Transparent),
            startY = 0f,
            endY = band
        ),
        topLeft = Offset.Zero,
        size = Size(size.width, band)
    )
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Black.copy(alpha = 0.25f), Color.Transparent),
            startX = 0f,
            endX = band
        ),
        topLeft = Offset.Zero,
        size = Size(band, size.height)
    )
    // The bottom highlight runs the other way, from clear to 3% white at the outer edge, to give a
    // faint lit rim.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.03f)),
            startY = size.height - band,
            endY = size.height
        ),
        topLeft = Offset(0f, size.height - band),
        size = Size(size.width, band)
    )
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Transparent, Color.White.copy(alpha = 0.03f)),
            startX = size.width - band,
            endX = size.width
        ),
        topLeft = Offset(size.width - band, 0f),
        size = Size(band, size.height)
    )
}
