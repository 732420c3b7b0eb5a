/*
 * Renders a single-line cyan label that toggles an expanded flag when tapped, passing the negated
 * current value back so the caller owns the state. A custom layout stretches the label to the full
 * incoming height and places the text so its first baseline rests on the bottom edge.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

import com.altanex.comic.ui.theme.cyan

@Composable
private fun ExpandablePromptLabel(
    label: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    textStyle: TextStyle,
) {
    Text(
        text = label,
        style = textStyle.copy(color = cyan),
        softWrap = false,
        maxLines = 1,
        modifier = Modifier
            .clickable { onExpandedChange(!expanded) }
            // Fill the available height and align the text's first baseline with the bottom edge.
            .layout { measurable, constraints ->
                val placeable = measurable.measure(Constraints(maxWidth = constraints.maxWidth))
                // Only the width is capped, so the text keeps its natural height; for example,
                // with a maxHeight of 40 and a baseline of 14, the text is placed at y 26.
                val firstBaseline = placeable[FirstBaseline]
                layout(placeable.width, constraints.maxHeight) {
                    placeable.placeRelative(0, constraints.maxHeight - firstBaseline)
                }
            }
            .padding(start = 6.dp),
    )
}
