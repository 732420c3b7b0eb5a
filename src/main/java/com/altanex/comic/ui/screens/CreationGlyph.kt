/*
 * Draws one of four small line-art icons on a Canvas, chosen by a string key. Coordinates are
 * written on a 24x24 grid and multiplied by one scale factor, so stroke widths grow and shrink
 * with the icon. Straight strokes go through the private line helper, which fixes the width, round
 * caps and a default white colour. An unrecognized key draws nothing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.paperWhite

@Composable
fun CreationGlyph(kind: String, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Glyph coordinates are laid out on a 24x24 grid.
        val scale = size.minDimension / 24f
        when (kind) {
            "camera" -> {
                // The camera body spans x 4 to 20 and y 6 to 17, with a raised top between x 8 and
                // 16, and is traced back to its starting point.
                val body = Path().apply {
                    moveTo(4f * scale, 17f * scale)
                    lineTo(4f * scale, 6f * scale)
                    lineTo(8f * scale, 6f * scale)
                    lineTo(9.5f * scale, 4f * scale)
                    lineTo(14.5f * scale, 4f * scale)
                    lineTo(16f * scale, 6f * scale)
                    lineTo(20f * scale, 6f * scale)
                    lineTo(20f * scale, 17f * scale)
                    lineTo(4f * scale, 17f * scale)
                }
                drawPath(body, paperWhite, style = Stroke(width = 1.4f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
                drawCircle(paperWhite, 3.5f * scale, Offset(12f * scale, 11.5f * scale), style = Stroke(width = 1.45f * scale))
                // Two corner strokes sit below the body and mirror each other about x = 12 (1.5
                // with 22.5, 8 with 16).
                val leftBracket = Path().apply {
                    moveTo(1.5f * scale, 16f * scale); lineTo(1.5f * scale, 18f * scale); lineTo(3f * scale, 20f * scale); lineTo(8f * scale, 21f * scale)
                }
                drawPath(leftBracket, paperWhite, style = Stroke(width = 1.4f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
                val rightBracket = Path().apply {
                    moveTo(22.5f * scale, 16f * scale); lineTo(22.5f * scale, 18f * scale); lineTo(21f * scale, 20f * scale); lineTo(16f * scale, 21f * scale)
                }
                drawPath(rightBracket, paperWhite, style = Stroke(width = 1.4f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
            }
            "description" -> {
                // A cyan square from 1 to 9 on both axes holds a zigzag and sits beside and above
                // four white text lines.
                val book = Path().apply {
                    moveTo(1f * scale, 3f * scale); lineTo(9f * scale, 3f * scale); lineTo(9f * scale, 11f * scale)
                    lineTo(1f * scale, 11f * scale); lineTo(1f * scale, 3f * scale)
                }
                drawPath(book, cyan, style = Stroke(width = 1.4f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
                val spark = Path().apply {
                    moveTo(2f * scale, 9f * scale); lineTo(4f * scale, 6f * scale); lineTo(7f * scale, 10f * scale); lineTo(9f * scale, 8f * scale)
                }
                drawPath(spark, cyan, style = Stroke(width = 1.4f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
                line(scale, 13f, 4f, 23f, 4f)
                line(scale, 13f, 8f, 23f, 8f)
                line(scale, 1f, 15f, 23f, 15f)
                line(scale, 1f, 20f, 23f, 20f)
            }
            "text_description" -> {
                val book = Path().apply {
                    // An inverted-V peak runs from (1,11) through (5,2) to (9,11), with a cyan
                    // crossbar at y = 7, followed by the same four white lines as the description
                    // glyph.
                    moveTo(1f * scale, 11f * scale); lineTo(5f * scale, 2f * scale); lineTo(9f * scale, 11f * scale)
                }
                drawPath(book, cyan, style = Stroke(width = 1.4f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round))
                line(scale, 3f, 7f, 7f, 7f, cyan)
                line(scale, 13f, 4f, 23f, 4f)
                line(scale, 13f, 8f, 23f, 8f)
                line(scale, 1f, 15f, 23f, 15f)
                line(scale, 1f, 20f, 23f, 20f)
            }
            "parameters" -> {
                // Three horizontal tracks are each broken where a ring of radius 2.5 sits. For
                // example, the top ring at x = 8 spans 5.5 to 10.5, inside the gap between 5 and
                // 11. The middle track and its ring are cyan.
                line(scale, 1f, 5f, 5f, 5f)
                line(scale, 11f, 5f, 23f, 5f)
                line(scale, 1f, 12f, 13f, 12f, cyan)
                line(scale, 19f, 12f, 23f, 12f, cyan)
                line(scale, 1f, 19f, 7f, 19f)
                line(scale, 13f, 19f, 23f, 19f)
                drawCircle(paperWhite, 2.5f * scale, Offset(8f * scale, 5f * scale), style = Stroke(width = 1.4f * scale))
                drawCircle(cyan, 2.5f * scale, Offset(16f * scale, 12f * scale), style = Stroke(width = 1.4f * scale))
                drawCircle(paperWhite, 2.5f * scale, Offset(10f * scale, 19f * scale), style = Stroke(width = 1.4f * scale))
            }
        }
    }
}

/**
 * Both endpoints are scaled by the same factor as the paths. The 1.45 width is slightly heavier
 * than the 1.4 used for path strokes.
 */
private fun DrawScope.line(scale: Float, x1: Float, y1: Float, x2: Float, y2: Float, color: Color = paperWhite) {
    drawLine(
        color = color,
        start = Offset(x1 * scale, y1 * scale),
        end = Offset(x2 * scale, y2 * scale),
        strokeWidth = 1.45f * scale,
        cap = StrokeCap.Round,
    )
}
