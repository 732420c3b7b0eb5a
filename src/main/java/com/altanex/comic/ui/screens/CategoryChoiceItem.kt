/*
 * Puts the feedback-type choice section in a lazy list item, forwarding the categories, current
 * selection and callback to ChoiceSection with a fixed heading.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CategoryChoiceItem(
    private val categories: List<String>,
    private val selectedCategory: String,
    private val onCategorySelected: (String) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        ChoiceSection("反馈类型", categories, selectedCategory, onCategorySelected)
    }
}
