/*
 * Lays out the creation shortcut cards as one row of equal-weight cards 10.dp apart. From the
 * width each card gets, it picks a compact style and a title limit of one or two lines. invoke
 * must run in a BoxWithConstraintsScope so that maxWidth is known. Each click either opens the
 * card's mode or retries the availability lookup.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.CreationMode

internal class GenerationShortcutsContent(
    private val titleWidth: Dp,
    private val labels: List<Pair<CreationMode, String>>,
    private val availability: CreationEntryAvailability,
    private val titleStyle: TextStyle,
    private val onClick: (CreationMode) -> Unit,
) {

    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Each card gets half of the width left after the 10.dp gap between them.
        val columnWidth = (scope.maxWidth - 10.dp) / 2
        // For example, a maxWidth of 330.dp gives 160.dp per card. With a titleWidth of 100.dp,
        // compact is true (160 < 169) but the title keeps one line (160 ≥ 109).
        val compact = columnWidth < 69.dp + titleWidth
        val lines = if (columnWidth < titleWidth + 9.dp) 2 else 1
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEach { (mode, title) ->
                val availabilityStatus = availability.status(mode)
                // Retry applies only to a card that is not available while the lookup has failed.
                // An unavailable card's click does nothing otherwise, yet showHeadingRetry gets
                // failed for every card.
                val showRetry = availabilityStatus != CreationAvailability.AVAILABLE && availability.failed
                ShortcutCard(
                    title = title,
                    modifier = Modifier.weight(1f),
                    availability = availabilityStatus,
                    showHeadingRetry = availability.failed,
                    compact = compact,
                    maxTitleLines = lines,
                    titleStyle = titleStyle,
                    onClick = {
                        if (availabilityStatus == CreationAvailability.AVAILABLE) onClick(mode)
                        else if (showRetry) availability.retry()
                    },
                )
            }
        }
    }
}
