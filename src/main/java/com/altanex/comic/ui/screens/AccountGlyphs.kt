/*
 * Draws small icons on a Canvas from a 24-unit coordinate grid scaled to the composable's smaller
 * side, picked by a string key, plus a compact toggle switch, a pill-shaped delete button and an
 * image badge. AccountGlyph and MembershipExtraBenefitGlyph each turn a key into a fixed sequence
 * of draw calls, and later calls paint over earlier ones. MembershipBenefitGlyph routes a label to
 * text, a Material icon, LanhuGlyph, the extra-benefit canvas or a fallback icon from the caller.
 * No state is held: every composable is driven only by its parameters, and the switch reports taps
 * through its callback without changing its own checked value.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RocketLaunch
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.PaperWhite

/**
 * A kind matching no branch leaves the canvas empty. Filled shapes paint `color` directly, while
 * outlined shapes share the one stroke built below.
 */
@Composable
fun AccountGlyph(kind: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Glyph coordinates are laid out on a 24-unit grid.
        val scale = size.minDimension / 24f
        // The stroke width scales with the glyph, so a 48px canvas gets a 3.2px line.
        val stroke = Stroke(1.6f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (kind) {
            "wechat" -> {
                drawOval(color, Offset(1f * scale, 3f * scale), Size(15.4f * scale, 12.1f * scale))
                drawPath(Path().apply { moveTo(4.5f * scale, 12f * scale); lineTo(3.3f * scale, 17f * scale); lineTo(8.2f * scale, 14f * scale); close() }, color)
                // The dots use a fixed colour instead of `color`, and are drawn after the filled
                // bubble so they land on top of it.
                drawCircle(Color(0xFF090915), 0.9f * scale, Offset(5.8f * scale, 7.5f * scale))
                drawCircle(Color(0xFF090915), 0.9f * scale, Offset(11.4f * scale, 7.5f * scale))
                drawOval(Color(0xFF090915), Offset(9f * scale, 9f * scale), Size(15f * scale, 12f * scale))
                drawOval(color, Offset(10f * scale, 10f * scale), Size(13.2f * scale, 10.4f * scale))
                drawPath(Path().apply { moveTo(20.2f * scale, 18f * scale); lineTo(21.7f * scale, 22f * scale); lineTo(17.5f * scale, 19.6f * scale); close() }, color)
                drawCircle(Color(0xFF090915), 0.8f * scale, Offset(14f * scale, 14f * scale))
                drawCircle(Color(0xFF090915), 0.8f * scale, Offset(19f * scale, 14f * scale))
            }
            "phone" -> {
                // Stroked rather than filled, so only the body outline appears; the stroke
                // straddles the edge, half inside and half outside.
                drawRoundRect(color, Offset(5f * scale, 2f * scale), Size(14f * scale, 20f * scale), CornerRadius(1.5f * scale), style = stroke)
                // The line width matches the shared stroke so it reads with the same weight as the
                // outline.
                drawLine(color, Offset(9f * scale, 18f * scale), Offset(15f * scale, 18f * scale), 1.6f * scale, StrokeCap.Round)
            }
            "settings" -> {
                // Six-sided outline whose corners are rounded by quadratic curves. Each corner
                // starts about 1.6 units before the vertex and uses a control point near it, e.g.
                // the top corner runs from (10.4, 2.3) via (12, 1.4) to (13.6, 2.3).
                drawPath(
                    Path().apply {
                        moveTo(10.4f * scale, 2.3f * scale)
                        quadraticTo(12f * scale, 1.4f * scale, 13.6f * scale, 2.3f * scale)
                        lineTo(20f * scale, 6f * scale)
                        quadraticTo(21.5f * scale, 6.8f * scale, 21.5f * scale, 8.6f * scale)
                        lineTo(21.5f * scale, 15.4f * scale)
                        quadraticTo(21.5f * scale, 17.2f * scale, 20f * scale, 18f * scale)
                        lineTo(13.6f * scale, 21.7f * scale)
                        quadraticTo(12f * scale, 22.6f * scale, 10.4f * scale, 21.7f * scale)
                        lineTo(4f * scale, 18f * scale)
                        quadraticTo(2.5f * scale, 17.2f * scale, 2.5f * scale, 15.4f * scale)
                        lineTo(2.5f * scale, 8.6f * scale)
                        quadraticTo(2.5f * scale, 6.8f * scale, 4f * scale, 6f * scale)
                        close()
                    },
                    color,
                    style = stroke
                )
                // The inner ring is centred on the grid centre (12, 12) with radius 3.1 and uses
                // the same stroke as the outer shape.
                drawCircle(color, 3.1f * scale, Offset(12f * scale, 12f * scale), style = stroke)
            }
            "credit_outline" -> {
                // Four-pointed outline whose tips curve through control points on the grid edges
                // (12,0), (24,12), (12,24) and (0,12). The bare `0f` values equal 0 times scale,
                // so they need no scaling.
                drawPath(
                    Path().apply {
                        moveTo(11f * scale, 2f * scale)
                        quadraticTo(12f * scale, 0f, 13f * scale, 2f * scale)
                        lineTo(16f * scale, 8f * scale)
                        lineTo(22f * scale, 11f * scale)
                        quadraticTo(24f * scale, 12f * scale, 22f * scale, 13f * scale)
                        lineTo(16f * scale, 16f * scale)
                        lineTo(13f * scale, 22f * scale)
                        quadraticTo(12f * scale, 24f * scale, 11f * scale, 22f * scale)
                        lineTo(8f * scale, 16f * scale)
                        lineTo(2f * scale, 13f * scale)
                        quadraticTo(0f, 12f * scale, 2f * scale, 11f * scale)
                        lineTo(8f * scale, 8f * scale)
                        close()
                    },
                    color,
                    style = stroke
                )
            }
        }
    }
}

@Composable
fun MembershipBenefitGlyph(label: String, fallback: ImageVector) {
    // Unknown labels reach the else branch and show the caller's fallback icon; the glyph sizes
    // differ per branch (21 to 25dp), so callers should not rely on a fixed footprint.
    when (label) {
        "无水印" -> Text("印", color = PaperWhite, fontSize = 23.sp, fontWeight = FontWeight.Black, lineHeight = 27.sp)
        "加急生成" -> Icon(imageVector = Icons.Filled.RocketLaunch, contentDescription = null, modifier = Modifier.size(24.dp), tint = PaperWhite)
        "额外算力" -> LanhuGlyph("credits", PaperWhite, Modifier.size(25.dp))
        "1080P高清" -> Box(
            modifier = Modifier.size(21.dp, 17.dp).border(1.8.dp, PaperWhite, RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.Center
        ) { Text("HD", color = PaperWhite, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 12.sp) }
        "权益1", "权益2", "权益3", "权益4", "权益5", "权益6", "权益7", "权益8" -> {
            // Only these eight exact labels reach the custom canvas; any other label is routed
            // elsewhere above.
            MembershipExtraBenefitGlyph(label)
        }
        else -> Icon(imageVector = fallback, contentDescription = null, modifier = Modifier.size(24.dp), tint = PaperWhite)
    }
}

@Composable
private fun MembershipExtraBenefitGlyph(label: String) {
    Box(modifier = Modifier.size(25.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.size(25.dp)) {
            val scale = size.minDimension / 24f
            val accent = Color(0xFF2C2C37)
            // Takes coordinate pairs on the grid (x0, y0, x1, y1, ...). It needs at least one pair
            // and an even count, moves to the first pair, draws lines through the rest and closes
            // back to the start.
            fun polygon(vararg coords: Float): Path = Path().apply {
                moveTo(coords[0] * scale, coords[1] * scale)
                for (index in 2 until coords.size step 2) lineTo(coords[index] * scale, coords[index + 1] * scale)
                close()
            }
            // Draws a check mark starting at (x, y) on the 24-unit grid.
            fun DrawScope.check(color: Color, x: Float, y: Float, checkScale: Float = 1f) {
                // The stroke goes down-right 2.5 units, then up-right; e.g. from (8.5, 11) it goes
                // to (11, 13.5) and then to (15.5, 8.5), with checkScale multiplying both legs.
                val checkPath = Path().apply {
                    moveTo(x * scale, y * scale)
                    lineTo((x + 2.5f * checkScale) * scale, (y + 2.5f * checkScale) * scale)
                    lineTo((x + 7f * checkScale) * scale, (y - 2.5f * checkScale) * scale)
                }
                drawPath(
                    checkPath,
                    color,
                    style = Stroke(1.8f * scale, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
            // A label matching none of the eight branches draws nothing, leaving an empty 25dp
            // box.
            when (label) {
                "权益1" -> drawPath(polygon(2f, 6f, 7f, 10f, 12f, 3f, 17f, 10f, 22f, 6f, 19f, 20f, 5f, 20f), PaperWhite)
                "权益2" -> drawPath(polygon(4f, 3f, 10f, 3f, 10f, 13f, 18f, 3f, 23f, 3f, 9f, 21f, 4f, 21f), PaperWhite)
                "权益3" -> {
                    drawPath(polygon(5f, 3f, 19f, 3f, 23f, 10f, 12f, 22f, 1f, 10f), PaperWhite)
                    check(accent, 8.5f, 11f)
                }
                "权益4" -> {
                    drawOval(PaperWhite, Offset(6f * scale, 2f * scale), Size(9f * scale, 12f * scale))
                    drawPath(polygon(7f, 11f, 4f, 17f, 3f, 21f, 15f, 21f, 18f, 17f, 13f, 11f), PaperWhite)
                    // The accent disc (radius 6.1) is painted over the figure, and the smaller
                    // white disc (4.8) goes on top of it. This leaves a 1.3-unit accent ring that
                    // separates the badge from the shape beneath, so the order matters.
                    drawCircle(accent, 6.1f * scale, Offset(18f * scale, 18f * scale))
                    drawCircle(PaperWhite, 4.8f * scale, Offset(18f * scale, 18f * scale))
                    drawPath(polygon(15f, 15f, 16.7f, 15f, 18f, 18.5f, 19.3f, 15f, 21f, 15f, 18.7f, 21f, 17.2f, 21f), accent)
                }
                "权益5" -> {
                    drawRoundRect(PaperWhite, Offset(5f * scale, 3f * scale), Size(14f * scale, 16f * scale), CornerRadius(3f * scale))
                    drawOval(PaperWhite, Offset(1f * scale, 13f * scale), Size(22f * scale, 9f * scale), style = Stroke(1.2f * scale))
                    // The bottom tip reaches y = 24, the very edge of the grid.
                    drawPath(polygon(8f, 22f, 16f, 22f, 12f, 24f), PaperWhite)
                }
                "权益6" -> {
                    drawPath(polygon(5f, 7f, 17f, 2f, 20f, 7f), PaperWhite)
                    drawRoundRect(PaperWhite, Offset(2f * scale, 8f * scale), Size(20f * scale, 14f * scale), CornerRadius(2f * scale))
                    // The two accent tabs span x 1–5 and 19–23. They overlap the body's edges at x
                    // 2 and 22 and stick out by one unit on each side.
                    drawRoundRect(accent, Offset(1f * scale, 12f * scale), Size(4f * scale, 5f * scale), CornerRadius(1f * scale))
                    drawRoundRect(accent, Offset(19f * scale, 12f * scale), Size(4f * scale, 5f * scale), CornerRadius(1f * scale))
                }
                "权益7" -> {
                    // Layers are drawn from the bottom (top = 13) upward, so each higher slab
                    // covers the one below. Each arc sweeps 0 to 180 degrees, the lower half of an
                    // oval from top−2 to top+4, giving a curved edge line across the slab.
                    listOf(13f, 9f, 5f).forEach { top ->
                        drawRoundRect(PaperWhite, Offset(2f * scale, top * scale), Size(14f * scale, 7f * scale), CornerRadius(2f * scale))
                        drawArc(
                            accent,
                            0f,
                            180f,
                            false,
                            Offset(2f * scale, (top - 2f) * scale),
                            Size(14f * scale, 6f * scale),
                            style = Stroke(1f * scale)
                        )
                    }
                    // The oval caps the stack above the top slab; it is drawn after the loop so
                    // nothing covers it.
                    drawOval(PaperWhite, Offset(2f * scale, 1f * scale), Size(14f * scale, 6f * scale))
                    drawCircle(accent, 6.1f * scale, Offset(18f * scale, 18f * scale))
                    drawCircle(PaperWhite, 4.8f * scale, Offset(18f * scale, 18f * scale))
                    // The small circle and the flat oval below it are drawn in accent on the white
                    // disc from the previous two calls, so they must come after it.
                    drawCircle(accent, 1.3f * scale, Offset(18f * scale, 16.6f * scale))
                    drawOval(accent, Offset(15.8f * scale, 18.3f * scale), Size(4.4f * scale, 2.4f * scale))
                }
                "权益8" -> {
                    val shield = Path().apply {
                        moveTo(12f * scale, 2f * scale)
                        lineTo(22f * scale, 6f * scale)
                        lineTo(21f * scale, 14f * scale)
                        quadraticTo(19f * scale, 20f * scale, 12f * scale, 23f * scale)
                        quadraticTo(5f * scale, 20f * scale, 3f * scale, 14f * scale)
                        lineTo(2f * scale, 6f * scale)
                        close()
                    }
                    drawPath(shield, PaperWhite)
                    // The check runs from (8.5, 12) to (11, 14.5) to (15.5, 9.5), inside the
                    // shield's filled area.
                    check(accent, 8.5f, 12f)
                }
            }
        }
        if (label == "权益5") Text("AI", color = Color(0xFF2C2C37), fontSize = 10.sp, fontWeight = FontWeight.Black, lineHeight = 12.sp)
        // The top padding shifts the symbol 4dp below the Box's centre.
        if (label == "权益6") Text(
            text = "¥",
            modifier = Modifier.padding(top = 4.dp),
            color = Color(0xFF2C2C37),
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 14.sp
        )
    }
}

/**
 * The default modifier carries the test tag, so passing any other modifier drops that tag unless
 * the caller adds it. Tapping calls onChange with the negated value; the visuals change only when
 * the caller passes a new `checked`.
 */
@Composable
fun AccountPushSwitch(
    checked: Boolean,
    modifier: Modifier = Modifier.testTag("profile-push-touch-target"),
    onChange: (Boolean) -> Unit
) {
    Box(
        modifier = modifier
            // Keeps a 48dp touch target while only taking a 40x32dp slot in the layout.
            .layout { measurable, _ ->
                val target = 48.dp.roundToPx()
                val placeable = measurable.measure(Constraints.fixed(target, target))
                // The reported 40×32dp size is what parents lay out, so the extra touch area
                // overflows into neighbours without pushing them.
                layout(40.dp.roundToPx(), 32.dp.roundToPx()) {
                    // The −8dp shift puts the 48dp box at x −8 to 40, flush with the right edge,
                    // and y −8 to 40, centred on the 32dp height.
                    placeable.placeRelative(x = -8.dp.roundToPx(), y = -8.dp.roundToPx())
                }
            }
            .size(48.dp)
            .toggleable(
                value = checked,
                interactionSource = null,
                indication = null,
                role = Role.Switch,
                onValueChange = onChange
            ),
        contentAlignment = Alignment.CenterEnd
    ) {
        // The 26×15dp track with 2dp padding leaves an 11dp-tall inner area, so the 11dp thumb
        // fits exactly. It moves 11dp when contentAlignment flips between start and end.
        Box(
            modifier = Modifier
                .size(26.dp, 15.dp)
                .background(if (checked) Cyan else Color(0xFF55555F), CircleShape)
                .padding(2.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart
        ) {
            Box(modifier = Modifier.size(11.dp).background(PaperWhite, CircleShape))
        }
    }
}

/**
 * `enabled` only gates clicks; the colours and icon look the same in both states.
 */
@Composable
fun ProfileClearTextButton(enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .height(30.dp)
            .background(Color(0xFF2C2C37), CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Outlined.DeleteOutline,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = PaperWhite
        )
        Spacer(Modifier.width(4.dp))
        Text("删除", color = PaperWhite, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 19.5.sp)
    }
}

@Composable
fun LanhuFavoriteBadge(description: String, modifier: Modifier = Modifier) {
    // `description` becomes the image's accessibility label, and the fixed 22dp size is appended
    // after the caller's modifier.
    Image(
        painter = painterResource(R.drawable.lanhu_favorite_badge),
        contentDescription = description,
        modifier = modifier.size(22.dp)
    )
}
