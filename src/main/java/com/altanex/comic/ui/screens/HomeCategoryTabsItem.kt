/*
 * Renders the home category tabs as a lazy-list item, with the selection held in a MutableState
 * that the caller owns.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeCategoryTabsItem(
    private val category: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        HomeCategoryTabs(
            categories = listOf("全部", "二次元", "国漫", "赛博动漫").map { it to it },
            selectedCategory = category.value,
            onSelectCategory = { category.value = it },
            modifier = Modifier.padding(top = 12.dp)
        )
    }
}
