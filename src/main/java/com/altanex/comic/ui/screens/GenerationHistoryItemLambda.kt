/*
 * Renders one history entry inside a card and passes the open and recreate callbacks through
 * unchanged.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.ProCard

private class GenerationHistoryItemLambda(
    private val items: List<Any?>,
    private val onOpenWork: (HistoryItem) -> Unit,
    private val onRecreate: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Unchecked cast: every element must be a HistoryItem and index must be in range, or this
        // throws.
        val historyItem = items[index] as HistoryItem
        ProCard {
            GenerationHistoryCardContent(
                item = historyItem,
                onOpenWork = onOpenWork,
                onRecreate = onRecreate,
            )
        }
    }
}
