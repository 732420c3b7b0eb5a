/*
 * Wraps the progress content in a card, handing it the shared progress and completion state
 * holders rather than their current values.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.ui.components.ProCard

private class GenerationProgressCardItem(
    private val progress: State<Float>,
    private val completed: MutableState<Boolean>,
    private val cost: Int,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        ProCard {
            GenerationProgressCardContent(
                progress = progress,
                completed = completed,
                cost = cost,
            )
        }
    }
}
