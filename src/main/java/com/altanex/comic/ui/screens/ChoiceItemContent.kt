/*
 * Shows items[index] as an InkPill, selected only when the item equals selected.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.altanex.comic.ui.components.InkPill

@Composable
fun LazyItemScope.ChoiceItemContent(
    items: List<String>,
    selected: String?,
    onSelected: (String) -> Unit,
    index: Int,
) {
    val item = items[index]
    // The click object is remembered per onSelected and item, so it is rebuilt only when either
    // changes.
    InkPill(item, selected == item, remember(onSelected, item) { ChoiceItemClick(onSelected, item) })
}
