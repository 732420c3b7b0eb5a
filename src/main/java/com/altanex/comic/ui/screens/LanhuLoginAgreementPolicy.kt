/*
 * Custom measure policy for a three-child row. It measures every child once with no minimum size,
 * then chooses one of three line groupings by width, stacks the lines with a 2 dp gap and centers
 * each line horizontally.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

// Centers the three children on one line, or wraps them onto more lines when they don't fit.
object LanhuLoginAgreementPolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Zero minimums let each child take its natural size, but the max width is kept, so no
        // child is wider than the layout. As a result, each line's left offset below never goes
        // negative.
        val text = measurables.map { it.measure(constraints.copy(minWidth = 0, minHeight = 0)) }
        val language = text[0]
        val checkbox = text[1]
        val agreement = text[2]
        // Example with max width 300 and widths 120, 40, 150. The total is 310, which does not
        // fit, but 40 + 150 = 190 does. So language goes alone on the first line and checkbox and
        // agreement share the second.
        val lines = when {
            text.sumOf { it.width } <= constraints.maxWidth -> listOf(text)
            checkbox.width + agreement.width <= constraints.maxWidth -> listOf(
                listOf(language),
                listOf(checkbox, agreement)
            )

            else -> text.map { listOf(it) }
        }
        val gap = 2.dp.roundToPx()
        // Two lines of heights 20 and 24 give a height of 44 + gap.
        val height = lines.sumOf { line -> line.maxOf(Placeable::height) } +
                gap * (lines.size - 1)
        return layout(constraints.maxWidth, height) {
            var top = 0
            lines.forEach { line ->
                var left = (constraints.maxWidth - line.sumOf(Placeable::width)) / 2
                val lineHeight = line.maxOf(Placeable::height)
                line.forEach { placeable ->
                    placeable.placeRelative(
                        left,
                        top + (lineHeight - placeable.height) / 2
                    )
                    left += placeable.width
                }
                top += lineHeight + gap
            }
        }
    }
}
