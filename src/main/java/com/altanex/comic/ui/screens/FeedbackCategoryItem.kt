/*
 * Shows the feedback type choices as a lazy item and writes the chosen type into the caller's
 * category state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class FeedbackCategoryItem(
    val category: MutableState<String>
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Reading the state here, during composition, makes this item recompose whenever another
        // writer changes the selection.
        val selectedCategory = category.value
        LanhuFeedbackTypes(
            category = selectedCategory,
            onCategory = { next ->
                category.value = next
            }
        )
    }
}
