/*
 * Draws a small set of named vector icons on a Compose Canvas, choosing the shape from the kind
 * string. LanhuGlyph builds one brush, which is either the given color or a fixed three-stop
 * gradient. It scales a 24-unit coordinate space to the canvas and hands the shape work to three
 * private helpers. drawGlyphPath strokes any path, drawSpark fills a four-pointed star, and
 * drawRoundedSpark fills a star with softened points. The helpers take all coordinates in the
 * 24-unit space, so they depend on the scale that the caller has already set on the DrawScope.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.altanex.comic.ui.theme.Cyan

/**
 * When gradient is true, color is ignored. An unrecognised kind draws nothing, because the when
 * below has no else branch.
 */
@Composable
fun LanhuGlyph(
    kind: String,
    color: Color,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    gradient: Boolean = false,
) {
    // A semantics node is added only when contentDescription is non-null; otherwise the plain
    // Modifier is chained, which leaves the caller's modifier as it was.
    Canvas(
        modifier.then(
            contentDescription?.let { Modifier.semantics { this.contentDescription = it } }
                ?: Modifier,
        ),
    ) {
        // Glyphs are drawn in a 24x24 viewport scaled to the smaller canvas side.
        val viewportScale = size.minDimension / 24f
        // The pivot at the origin keeps the viewport anchored at the top-left corner, so on a
        // canvas that isn't square the glyph fills a top-left square. For example, on a 48x32
        // canvas the scale is 32/24 ≈ 1.33, the glyph covers 32x32 and 16 px on the right stay
        // empty.
        scale(viewportScale, pivot = Offset.Zero) {
            // The width is in viewport units and is scaled with everything else, so on a 48 px
            // square canvas (scale 2) strokes are 3.1 px wide.
            val stroke = Stroke(width = 1.55f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // The gradient's start and end are in viewport coordinates, because drawing happens
            // under the scale above, so the colour sweep stays in the same place relative to the
            // shape at any canvas size.
            val brush = if (gradient) {
                Brush.linearGradient(
                    0f to Color(0xFFB9AEFD),
                    0.59135f to Color(0xFFACDDEC),
                    0.92789f to Color(0xFF7AE6D9),
                    start = Offset(3.57888f, 7.56048f),
                    end = Offset(16.397041f, 15.1224f),
                )
            } else {
                SolidColor(color)
            }
            when (kind) {
                "spark" -> drawSpark(brush, 12f, 12f, 10f)
                "home" -> withTransform({ scale(1f, 0.92f, Offset(12f, 12f)) }) {
                    // The vertical 0.92 scale about (12, 12) squashes the whole group. For
                    // example, y = 2.1 maps to 12 + (2.1 − 12) × 0.92 ≈ 2.89, and y = 21.5 maps to
                    // about 20.74.
                    drawGlyphPath(brush, stroke) {
                        // The outline comes back to its start point (3.1, 4) without close(), so
                        // the meeting point gets the round caps rather than a join.
                        moveTo(3.1f, 4f); lineTo(12.9f, 2.1f); quadraticTo(14.8f, 1.8f, 15.1f, 3.8f)
                        lineTo(17.5f, 17.5f); quadraticTo(17.8f, 19.3f, 15.9f, 19.6f); lineTo(6.1f, 21.5f)
                        quadraticTo(4.3f, 21.8f, 4f, 19.9f); lineTo(1.5f, 6.2f); quadraticTo(1.2f, 4.3f, 3.1f, 4f)
                    }
                    // This is a second, open stroke that ends at (15, 20.4) and is not joined to
                    // the first outline.
                    drawGlyphPath(brush, stroke) {
                        moveTo(17.2f, 4.1f); lineTo(21.7f, 5.2f); quadraticTo(23.4f, 5.6f, 23f, 7.5f)
                        lineTo(20.3f, 19.8f); quadraticTo(19.9f, 21.7f, 18.1f, 21.2f); lineTo(15f, 20.4f)
                    }
                    // A spark with radius 3.5 at (9.4, 11.2) spans x 5.9–12.9, which keeps it
                    // inside the first outline.
                    drawSpark(brush, 9.4f, 11.2f, 3.5f)
                }
                "library" -> withTransform({ scale(1f, 0.92f, Offset(12f, 12f)) }) {
                    // close() draws the last edge from (2, 19.2) back to the start at (2, 5.3).
                    drawGlyphPath(brush, stroke) {
                        moveTo(2f, 5.3f); quadraticTo(2f, 2.5f, 4.8f, 2.5f); lineTo(10.3f, 2.5f)
                        quadraticTo(11.3f, 2.5f, 12.1f, 3.4f); lineTo(13.8f, 4.8f); lineTo(19.2f, 4.8f)
                        quadraticTo(22f, 4.8f, 22f, 7.6f); lineTo(22f, 19.5f); quadraticTo(22f, 22f, 19.3f, 22f)
                        lineTo(4.8f, 22f); quadraticTo(2f, 22f, 2f, 19.2f); close()
                    }
                    drawGlyphPath(brush, stroke) { moveTo(13.3f, 10.2f); lineTo(18.2f, 10.2f) }
                }
                "credits" -> {
                    // The small spark at (20.2, 5) with r 2.8 spans x 17.4–23, which stays inside
                    // the 24-unit width.
                    drawSpark(brush, 10.3f, 12.3f, 9f)
                    drawSpark(brush, 20.2f, 5f, 2.8f)
                }
                "home_credits" -> {
                    // The radius is 9.5 here rather than 9 because the rounded points peak at
                    // about 0.97 r (about 9.2 units), a little short of r.
                    drawRoundedSpark(brush, 10.3f, 12.3f, 9.5f)
                    drawRoundedSpark(brush, 20.2f, 5f, 2.8f)
                }
                "community" -> withTransform({ scale(1f, 0.95f, Offset(12f, 12f)) }) {
                    // The two cubic loops are linked by a straight segment from (10.8, 6.8) to
                    // (14.1, 10.6) in the same subpath.
                    drawGlyphPath(brush, stroke) {
                        moveTo(10.4f, 10.6f); cubicTo(7.2f, 15.4f, 1f, 14.3f, 1f, 8.4f); cubicTo(1f, 2.6f, 6.6f, 1.7f, 10.8f, 6.8f)
                        lineTo(14.1f, 10.6f); cubicTo(18.2f, 15.4f, 23f, 12.7f, 23f, 8.2f); cubicTo(23f, 3.3f, 17.2f, 1.7f, 13.8f, 6.6f)
                    }
                    drawGlyphPath(brush, stroke) { moveTo(9f, 21.2f); lineTo(15f, 21.2f) }
                }
                "profile" -> withTransform({ scale(1f, 0.95f, Offset(12f, 12f)) }) {
                    // The frame is left open between (13.3, 4.4) and (21.5, 10.5), and the spark
                    // drawn below sits in that gap.
                    drawGlyphPath(brush, stroke) {
                        moveTo(13.3f, 4.4f); lineTo(5.2f, 4.4f); quadraticTo(2.2f, 4.4f, 2.2f, 7.5f); lineTo(2.2f, 18.9f)
                        quadraticTo(2.2f, 22f, 5.2f, 22f); lineTo(18.5f, 22f); quadraticTo(21.5f, 22f, 21.5f, 18.9f); lineTo(21.5f, 10.5f)
                    }
                    drawGlyphPath(brush, stroke) {
                        // Each moveTo starts a separate subpath, so these marks that don't touch
                        // are stroked in a single drawPath call.
                        moveTo(8.1f, 11.3f); lineTo(8.1f, 16f)
                        moveTo(15.7f, 11.8f); lineTo(13.9f, 13.6f); lineTo(15.7f, 15.4f)
                    }
                    // Spanning y 0.1–7.1 before the 0.95 scale, the spark's top maps to 12 + (0.1
                    // − 12) × 0.95 ≈ 0.7.
                    drawSpark(brush, 19.5f, 3.6f, 3.5f)
                }
                "caret_down" -> drawPath(
                    Path().apply { moveTo(5f, 9f); lineTo(19f, 9f); lineTo(12f, 18f); close() },
                    brush,
                )
                "bell" -> drawGlyphPath(brush, stroke) {
                    // Three subpaths are stroked together: a closed outline, a curve below it and
                    // a short vertical tick at the top.
                    moveTo(5.2f, 17.3f); lineTo(6.6f, 15.5f); lineTo(6.6f, 9.5f)
                    cubicTo(6.6f, 2.1f, 17.4f, 2.1f, 17.4f, 9.5f); lineTo(17.4f, 15.5f); lineTo(18.8f, 17.3f); close()
                    moveTo(10f, 20f); quadraticTo(12f, 21.5f, 14f, 20f)
                    moveTo(12f, 2f); lineTo(12f, 3.5f)
                }
                "image" -> {
                    // The open frame runs from (15.3, 3.5) clockwise round to (2, 12), leaving the
                    // top-left corner free for the spark.
                    drawGlyphPath(brush, stroke) {
                        moveTo(15.3f, 3.5f); lineTo(20f, 3.5f); quadraticTo(22.2f, 3.5f, 22.2f, 5.8f)
                        lineTo(22.2f, 20.4f); quadraticTo(22.2f, 22.5f, 20f, 22.5f); lineTo(4.4f, 22.5f)
                        quadraticTo(2f, 22.5f, 2f, 20.1f); lineTo(2f, 12f)
                    }
                    drawGlyphPath(brush, stroke) { moveTo(7f, 17f); lineTo(10.4f, 13.1f); lineTo(12.6f, 15.1f); lineTo(15f, 10.6f); lineTo(19.1f, 17f); close() }
                    // Passing SolidColor(Cyan) as fill means this spark ignores both color and the
                    // gradient.
                    drawSpark(brush, 7f, 4.5f, 4.3f, SolidColor(Cyan))
                }
                "video" -> {
                    // The frame is open between (13.2, 22) and (22, 10), which is where the cyan
                    // spark at (20, 19.3) is placed.
                    drawGlyphPath(brush, stroke) {
                        moveTo(22f, 10f); lineTo(22f, 4.4f); quadraticTo(22f, 2f, 19.6f, 2f); lineTo(4.4f, 2f)
                        quadraticTo(2f, 2f, 2f, 4.4f); lineTo(2f, 19.6f); quadraticTo(2f, 22f, 4.4f, 22f); lineTo(13.2f, 22f)
                    }
                    // The triangle is closed and stroked with the shared stroke, not filled.
                    drawGlyphPath(brush, stroke) { moveTo(9f, 7.6f); lineTo(9f, 16.4f); lineTo(15.6f, 12f); close() }
                    drawSpark(brush, 20f, 19.3f, 4.5f, SolidColor(Cyan))
                }
                "edit" -> drawGlyphPath(brush, stroke) {
                    // The frame is open between (13, 3) and (21, 12), and the second subpath is a
                    // separate diagonal line.
                    moveTo(13f, 3f); lineTo(5f, 3f); quadraticTo(3f, 3f, 3f, 5f); lineTo(3f, 19f); quadraticTo(3f, 21f, 5f, 21f)
                    lineTo(19f, 21f); quadraticTo(21f, 21f, 21f, 19f); lineTo(21f, 12f)
                    moveTo(11f, 13f); lineTo(21f, 3f)
                }
                "search" -> {
                    // This branch uses its own 2.3-unit width instead of the shared stroke, so it
                    // draws heavier lines than the other glyphs.
                    drawCircle(brush, radius = 6.35f, center = Offset(10.15f, 10.15f), style = Stroke(width = 2.3f))
                    drawLine(brush, Offset(14.7f, 14.7f), Offset(19.9f, 19.9f), strokeWidth = 2.3f, cap = StrokeCap.Round)
                }
                "chevron_right" -> drawGlyphPath(brush, stroke) { moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f) }
                "chevron_down" -> drawGlyphPath(brush, stroke) { moveTo(5f, 9f); lineTo(12f, 16f); lineTo(19f, 9f) }
                "planet" -> {
                    // The three subpaths are stroked together; gaps between them come from the
                    // moveTo calls, not from separate paths.
                    drawGlyphPath(brush, stroke) {
                        moveTo(8f, 8.5f); cubicTo(9f, 3f, 11f, 1.5f, 12.5f, 2f); cubicTo(15f, 2.5f, 16.4f, 7.5f, 16.5f, 12f)
                        moveTo(16f, 16.5f); cubicTo(14.7f, 23f, 10.5f, 25f, 8f, 17f)
                        moveTo(13.8f, 8.6f); cubicTo(7.2f, 8.1f, 2.3f, 10.6f, 2.3f, 13f); cubicTo(2.3f, 15.9f, 8.8f, 17.4f, 15.1f, 16.2f)
                        cubicTo(21.1f, 15.1f, 24.3f, 12.3f, 20.1f, 10.4f)
                    }
                    // No style is given, so drawPath fills these two triangles.
                    drawPath(
                        Path().apply {
                            moveTo(13.7f, 11f); lineTo(18.9f, 10.7f); lineTo(16.7f, 15.2f); close()
                            moveTo(5.2f, 14.3f); lineTo(8.8f, 12.8f); lineTo(8.4f, 17.5f); close()
                        },
                        brush,
                    )
                }
                "flame" -> drawGlyphPath(brush, stroke) {
                    // The outline is built only from cubic curves and ends with close(), so it is
                    // stroked as one closed loop.
                    moveTo(8.5f, 2.7f); cubicTo(12.9f, 2.8f, 15.7f, 6.4f, 15.3f, 10.3f); cubicTo(16.9f, 9.1f, 17.8f, 7.1f, 17.7f, 6.2f)
                    cubicTo(20f, 8.2f, 22f, 11.2f, 22f, 14.8f); cubicTo(22f, 19.9f, 18.2f, 23f, 12f, 23f)
                    cubicTo(6.3f, 23f, 2.9f, 19.6f, 2.9f, 15f); cubicTo(2.9f, 9.8f, 8.5f, 7.4f, 8.5f, 2.7f); close()
                }
                "continue" -> {
                    // This path holds a closed outline, a loose diagonal line and a second closed
                    // outline, each begun with moveTo.
                    drawGlyphPath(brush, stroke) {
                        moveTo(2f, 22f); lineTo(6f, 8f); quadraticTo(7f, 6f, 9f, 6f); lineTo(15f, 5f); lineTo(21f, 11f); lineTo(20f, 17f)
                        quadraticTo(20f, 19f, 18f, 20f); close()
                        moveTo(3f, 21f); lineTo(10f, 14f)
                        moveTo(15f, 2f); quadraticTo(16f, 1f, 17f, 2f); lineTo(23f, 8f); quadraticTo(24f, 9f, 22f, 11f)
                        lineTo(14f, 3f); close()
                    }
                    // The circle reuses the shared round stroke, so it matches the path strokes
                    // above.
                    drawCircle(brush, radius = 2.4f, center = Offset(12f, 12f), style = stroke)
                }
            }
        }
    }
}

/**
 * A new Path is built from block on every call, so nothing is cached between draws.
 */
private fun DrawScope.drawGlyphPath(
    brush: Brush,
    stroke: Stroke,
    block: Path.() -> Unit,
) {
    drawPath(Path().apply(block), brush, style = stroke)
}

/**
 * Fills a four-pointed star with tips at cx ± r and cy ± r. The brush argument is used only as the
 * default for fill. For example, with r 10 at (12, 12), the top tip is at (12, 2), the right tip
 * at (22, 12) and the shoulder between them at (15.8, 8.7).
 */
private fun DrawScope.drawSpark(
    brush: Brush,
    cx: Float,
    cy: Float,
    r: Float,
    fill: Brush = brush,
) {
    drawPath(
        Path().apply {
            moveTo(cx, cy - r)
            // Each arm is a concave quadratic from a tip to a shoulder point at (±0.38 r, ±0.33
            // r), followed by a straight line to the next tip, going clockwise on screen.
            quadraticTo(cx + 0.2f * r, cy - 0.33f * r, cx + 0.38f * r, cy - 0.33f * r)
            lineTo(cx + r, cy)
            lineTo(cx + 0.38f * r, cy + 0.33f * r)
            quadraticTo(cx + 0.2f * r, cy + 0.33f * r, cx, cy + r)
            quadraticTo(cx - 0.2f * r, cy + 0.33f * r, cx - 0.38f * r, cy + 0.33f * r)
            lineTo(cx - r, cy)
            lineTo(cx - 0.38f * r, cy - 0.33f * r)
            quadraticTo(cx - 0.2f * r, cy - 0.33f * r, cx, cy - r)
            close()
        },
        fill,
    )
}

/**
 * Draws a star like drawSpark, but each point is a quadratic whose control sits at 1.1 r and whose
 * tip peaks at 0.25 × 0.84 + 0.5 × 1.1 + 0.25 × 0.84 = 0.97 r. The inner corners are rounded by
 * short quadratics around (±0.31 r, ±0.31 r).
 */
private fun DrawScope.drawRoundedSpark(
    brush: Brush,
    cx: Float,
    cy: Float,
    r: Float,
) {
    drawPath(
        Path().apply {
            // Drawing starts just left of the top point and goes clockwise through sixteen
            // segments that alternate between lines and curves.
            moveTo(cx - 0.1f * r, cy - 0.84f * r)
            quadraticTo(cx, cy - 1.1f * r, cx + 0.1f * r, cy - 0.84f * r)
            lineTo(cx + 0.29f * r, cy - 0.35f * r)
            // This small curve rounds the inside corner between the top and right arms instead of
            // leaving a sharp notch.
            quadraticTo(cx + 0.31f * r, cy - 0.31f * r, cx + 0.35f * r, cy - 0.29f * r)
            lineTo(cx + 0.84f * r, cy - 0.1f * r)
            quadraticTo(cx + 1.1f * r, cy, cx + 0.84f * r, cy + 0.1f * r)
            lineTo(cx + 0.35f * r, cy + 0.29f * r)
            quadraticTo(cx + 0.31f * r, cy + 0.31f * r, cx + 0.29f * r, cy + 0.35f * r)
            lineTo(cx + 0.1f * r, cy + 0.84f * r)
            quadraticTo(cx, cy + 1.1f * r, cx - 0.1f * r, cy + 0.84f * r)
            lineTo(cx - 0.29f * r, cy + 0.35f * r)
            quadraticTo(cx - 0.31f * r, cy + 0.31f * r, cx - 0.35f * r, cy + 0.29f * r)
            lineTo(cx - 0.84f * r, cy + 0.1f * r)
            quadraticTo(cx - 1.1f * r, cy, cx - 0.84f * r, cy - 0.1f * r)
            lineTo(cx - 0.35f * r, cy - 0.29f * r)
            quadraticTo(cx - 0.31f * r, cy - 0.31f * r, cx - 0.29f * r, cy - 0.35f * r)
            close()
        },
        brush,
    )
}
