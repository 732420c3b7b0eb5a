/*
 * Draws groups of report reasons as a grid of selectable cells and writes the user's picks back
 * into a shared mutable list. Each section shows an optional title. Its reasons are then split
 * into rows of two or three cells. Every row is measured ahead of time with the text measurer, so
 * all cells in it share one height. A tap changes selectedReasons, and the grid reads that list
 * again on recomposition to pick each cell's border. In comment-report mode only one reason is
 * kept, and taps are ignored while busy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.paperWhite
import kotlin.comparisons.maxOf
import kotlin.ranges.coerceAtLeast

/**
 * selectedReasons belongs to the caller and is both read and replaced here, so the caller sees
 * every change.
 */
internal class SocialReportSectionsContent(
    private val largeText: Boolean,
    private val density: Density,
    private val sections: List<Pair<String, List<String>>>,
    private val textMeasurer: TextMeasurer,
    private val shape: RoundedCornerShape,
    private val busy: Boolean,
    private val selectedReasons: MutableState<List<String>>,
    private val commentReport: Boolean,
) {
    @Composable
    operator fun invoke(maxWidth: BoxWithConstraintsScope) {
        // Widths under 328dp, or large text, switch to two columns and give each cell 4dp of
        // vertical padding; otherwise there are three columns with no vertical padding.
        val compactColumns = maxWidth.maxWidth < 328.dp || largeText
        val columns = if (compactColumns) 2 else 3
        val rowGap = if (compactColumns) 4.dp else 0.dp
        val labelStyle = LocalTextStyle.current.copy(
            color = paperWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight(350),
            textAlign = TextAlign.Center,
            lineHeight = 21.sp,
        )
        // For example, at density 1 with 360px and three columns, the label width is (360 - 16) /
        // 3 = 114 (integer division) minus 10 = 104px. coerceAtLeast keeps the Constraints width
        // positive on very narrow screens.
        val maxWidthPx = maxWidth.constraints.maxWidth
        val gapPx = density.run { 8.dp.roundToPx() }
        val cellHorizontalPx = density.run { 5.dp.roundToPx() }
        // Widest a label may be inside one cell, after the column gaps and the cell's horizontal padding.
        val gridMaxLabelWidthPx =
            (((maxWidthPx - gapPx * (columns - 1)) / columns) - cellHorizontalPx * 2)
                .coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            sections.forEach { (title, reasons) ->
                if (title.isNotBlank()) {
                    Text(
                        text = title,
                        color = paperWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                // chunked leaves the last row short; for example, five reasons in three columns
                // give rows of three and two.
                reasons.chunked(columns).forEachIndexed { rowIndex, rowReasons ->
                    if (rowIndex > 0) Spacer(Modifier.height(7.dp))
                    // Each row is as tall as its tallest wrapped label plus rowGap above and
                    // below. The measuring style and width match the cell's Text and padding so
                    // the label fits. For example, a two-line label of 42px with a 4dp gap at
                    // density 1 gives 50px.
                    val rowHeight =
                        rowReasons.maxOf { reason ->
                            textMeasurer.measure(
                                text = reason,
                                style = labelStyle,
                                constraints = Constraints(maxWidth = gridMaxLabelWidthPx),
                            ).size.height + density.run { rowGap.roundToPx() } * 2
                        }
                    Row(
                        modifier = Modifier.fillMaxWidth().height(maxOf(44.dp, density.run { rowHeight.toDp() })),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowReasons.forEach { reason ->
                            val selected = selectedReasons.value.contains(reason)
                            val glowBorder =
                                if (selected) {
                                    Brush.horizontalGradient(listOf(Color(0xFFBEB0FF), Color(0xFF79E3D4)))
                                } else {
                                    Brush.linearGradient(
                                        listOf(
                                            Color.White.copy(alpha = 0.40f),
                                            Color.White.copy(alpha = 0.05f),
                                            Color.White.copy(alpha = 0.25f),
                                        ),
                                    )
                                }
                            // weight(1f) gives every cell an equal share of the row, and
                            // fillMaxHeight stretches it to the measured row height.
                            Box(
                                modifier =
                                    Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clip(shape)
                                        .background(
                                            Brush.verticalGradient(
                                                listOf(Color(0xFF25252F), Color(0xFF2C2C36)),
                                            ),
                                        )
                                        .designInsetGlassEdge()
                                        .border(if (selected) 1.dp else 0.5.dp, brush = glowBorder, shape = shape)
                                        .clickable(enabled = !busy) {
                                            // In comment-report mode a tap replaces the list with
                                            // just this reason, so tapping an already selected
                                            // reason keeps it selected. Otherwise the tap toggles
                                            // the reason, and the minus operator removes only its
                                            // first occurrence.
                                            selectedReasons.value =
                                                when {
                                                    commentReport -> listOf(reason)
                                                    selected -> selectedReasons.value - reason
                                                    else -> selectedReasons.value + reason
                                                }
                                        }
                                        .padding(horizontal = 5.dp, vertical = rowGap),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = reason,
                                    style = labelStyle,
                                )
                            }
                        }
                        // Empty weighted spacers fill the missing slots so cells in a short last
                        // row keep the same width as cells in full rows.
                        repeat(columns - rowReasons.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
                // The 24dp gap follows only titled sections, so untitled sections sit directly
                // against the next one.
                if (title.isNotBlank()) {
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
