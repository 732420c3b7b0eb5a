/*
 * Shows a horizontally scrolling row of four fixed category pills. Tapping a pill selects or
 * deselects it and resets the search and expanded-answer state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.InkPill

internal class HelpCenterCategoryRowItem(
    private val category: MutableState<String>,
    private val query: MutableState<String>,
    private val expanded: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            listOf("生成问题", "账号会员", "作品管理", "社区规范").forEach { item ->
                InkPill(item, category.value == item) {
                    // Tapping the already selected pill sets the category to empty, so no category
                    // stays selected.
                    category.value = if (category.value == item) "" else item
                    // Clearing query and expanded drops any search text and collapses an open
                    // answer whenever the filter changes.
                    query.value = ""
                    expanded.value = ""
                }
            }
        }
    }
}
