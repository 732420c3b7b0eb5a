/*
 * Builds the membership comparison grid column by column instead of row by row: each column stacks
 * its header and then the matching cell from every data row. Rows line up across columns only
 * because every cell has the same fixed height. The last column gets a gradient fill, full rounded
 * border and inner padding, while the other columns are inset vertically and stroke their own
 * outlines by hand, so the highlighted column appears to stand taller than the rest. Each cell
 * shows a header label, a check or cross icon, or wrapped text, and the caller's tag prefixes
 * every column's test tag.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite

// Membership comparison table: one column per header, holding the header label
// followed by that column's cell from every row. The last column is highlighted;
// the other columns draw their own top, bottom and (first column) left borders.
@Composable
fun MembershipComparisonTable(
    headers: List<String>,
    rows: List<List<String>>,
    tag: String,
) {
    // Shared by every cell so that columns laid out independently still line up in horizontal
    // bands; longer text is cut by maxLines and ellipsis instead of growing the cell.
    val rowHeight = 46.dp
    // With no headers this is -1 and nothing is drawn. With a single header, that column is both
    // index 0 and the highlighted column, and the highlighted checks win because they come first.
    val lastColumn = headers.lastIndex
    Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .testTag(tag),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = androidx.compose.ui.Alignment.Top,
    ) {
        headers.forEachIndexed { index, title ->
            val isVipColumn = index == lastColumn
            // The first column rounds only its top-start corner, at 12dp, which matches the arc
            // drawn below. Middle columns stay square so that neighbouring columns join without
            // gaps.
            val cellShape = RoundedCornerShape(
                topStart = if (isVipColumn) 16.dp else if (index == 0) 12.dp else 0.dp,
                topEnd = if (isVipColumn) 16.dp else 0.dp,
                bottomEnd = if (isVipColumn) 16.dp else 0.dp,
                bottomStart = if (isVipColumn) 16.dp else 0.dp,
            )
            // Modifier order matters here. Outer padding shrinks non-highlighted columns by 12dp
            // at top and bottom before clip and background apply. The highlighted column instead
            // pads inside its border, so both kinds take the same height but only the highlighted
            // one fills it. The first column gets weight 1.28; with three headers that is
            // 1.28/3.28, about 39% of the width.
            androidx.compose.foundation.layout.Column(
                modifier = androidx.compose.ui.Modifier
                    .weight(if (index == 0) 1.28f else 1f)
                    .padding(
                        top = if (isVipColumn) 0.dp else 12.dp,
                        bottom = if (isVipColumn) 0.dp else 12.dp,
                    )
                    .clip(cellShape)
                    .background(
                        if (isVipColumn) {
                            Brush.verticalGradient(listOf(Color(0xFF160E25), Color(0xFF373554)))
                        } else {
                            // Both colours are equal, so this is a flat fill kept as a Brush so
                            // both branches share one type.
                            Brush.verticalGradient(listOf(Color(0xFF19182F), Color(0xFF19182F)))
                        },
                    )
                    .then(
                        if (isVipColumn) {
                            Modifier.border(0.7.dp, Color(0xFF9A93B1), cellShape)
                        } else {
                            // Content is drawn first, so these lines sit above the striped cell
                            // backgrounds. No right edges are drawn; only the first column gets a
                            // left edge.
                            Modifier.drawWithContent {
                                drawContent()
                                val stroke = 0.7.dp.toPx()
                                // A stroke is centred on its path, so moving the lines in by half
                                // the width keeps them fully inside the clipped bounds.
                                val inset = stroke / 2f
                                val corner = 12.dp.toPx()
                                val lineColor = Color(0xFF625D86)
                                // In the first column the top line starts where the corner arc
                                // ends, so it does not run across the rounded corner.
                                drawLine(lineColor, Offset(if (index == 0) corner else 0f, inset), Offset(size.width, inset), stroke)
                                drawLine(lineColor, Offset(0f, size.height - inset), Offset(size.width, size.height - inset), stroke)
                                if (index == 0) {
                                    drawLine(lineColor, Offset(inset, corner), Offset(inset, size.height), stroke)
                                    // With topLeft at the inset, the arc's centre lands at
                                    // (corner, corner) with radius corner minus inset. For
                                    // example, with a 2px stroke and 24px corner, the diameter is
                                    // 46 and the radius is 23. Its ends then meet the left line at
                                    // (inset, corner) and the top line at (corner, inset).
                                    val diameter = corner * 2f - stroke
                                    drawArc(
                                        color = lineColor,
                                        startAngle = 180f,
                                        sweepAngle = 90f,
                                        useCenter = false,
                                        topLeft = Offset(inset, inset),
                                        size = Size(diameter, diameter),
                                        style = Stroke(width = stroke),
                                    )
                                }
                            }
                        },
                    )
                    .testTag("$tag-column-$index")
                    .padding(vertical = if (isVipColumn) 12.dp else 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = androidx.compose.ui.Alignment.Start,
            ) {
                // Rows shorter than the header list get a dash here, so every column has the same
                // number of cells. Row entries beyond the header count are ignored.
                val cells = listOf(title) + rows.map { row -> row.getOrElse(index) { "—" } }
                // Here row indexes this column's cells, so 0 is the header and data rows start at
                // 1.
                cells.forEachIndexed { row, value ->
                    val vipCellColor = if (isVipColumn) Color(0xFFC8BBEE) else Color(0xFFC8C8D2)
                    // Odd cell indices get the darker stripe in ordinary columns. The highlighted
                    // column stays transparent so its gradient shows through.
                    Box(
                        modifier = androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .height(rowHeight)
                            .background(
                                if (isVipColumn || row % 2 == 0) {
                                    Color.Transparent
                                } else {
                                    Color(0xFF25243F)
                                },
                            )
                            .padding(horizontal = 7.dp),
                        contentAlignment = if (index == 0 && row > 0) {
                            // Only first-column data cells are start-aligned, acting as row
                            // labels. Headers and all other columns are centred.
                            androidx.compose.ui.Alignment.CenterStart
                        } else {
                            androidx.compose.ui.Alignment.Center
                        },
                    ) {
                        when {
                            row == 0 -> MembershipLabel(
                                label = value,
                                color = paperWhite,
                                fontSize = 15.sp,
                                brush = if (isVipColumn) {
                                    Brush.horizontalGradient(listOf(Color(0xFFA87ADD), Color(0xFFFFDC86)))
                                } else {
                                    null
                                },
                            )
                            // Only the exact strings "✓" and "×" become icons, each with a spoken
                            // description. Anything else, including the dash placeholder, falls
                            // through to text.
                            value in setOf("✓", "×") -> Icon(
                                imageVector = if (value == "✓") Icons.Outlined.Check else Icons.Outlined.Close,
                                contentDescription = if (value == "✓") "包含" else "不包含",
                                modifier = androidx.compose.ui.Modifier.size(14.dp),
                                tint = vipCellColor,
                            )
                            else -> Text(
                                text = value,
                                color = vipCellColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal,
                                textAlign = if (index == 0) TextAlign.Start else TextAlign.Center,
                                lineHeight = 17.sp,
                                maxLines = 3,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
