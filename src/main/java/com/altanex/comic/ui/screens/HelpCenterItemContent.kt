/*
 * Draws one FAQ entry of a lazy list as a clickable card that shows its question with an arrow
 * and, while open, its answer. The lazy index goes through items to pick the entry from faqs. The
 * shared expanded state holds a question string, and an entry counts as open only while its
 * question equals expanded.value. A click passes the entry and that same state to
 * HelpCenterToggle.
 */
package com.altanex.comic.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

internal class HelpCenterItemContent(
    private val items: List<Int>,
    private val faqs: List<FaqItem>,
    private val expanded: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each lazy item holds the position of its entry in the FAQ list.
        val item = faqs[items[index]]
        ProCard(
            onClick = remember(expanded, item) {
                HelpCenterToggle(item = item, expanded = expanded)
            },
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = item.question,
                    color = paperWhite,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = Icons.Outlined.ExpandMore,
                    contentDescription = null,
                    tint = mutedWhite,
                    modifier = Modifier.rotate(if (expanded.value == item.question) 180f else 0f),
                )
            }
            // The test here matches the arrow's test, so the answer is shown only while
            // expanded.value equals this entry's question text.
            AnimatedVisibility(visible = expanded.value == item.question) {
                HelpCenterAnswer(item)
            }
        }
    }
}
