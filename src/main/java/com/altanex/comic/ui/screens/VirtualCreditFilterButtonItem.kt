/*
 * A lazy list item with a button that flips the shared show-filters flag.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class VirtualCreditFilterButtonItem(
    private val showFilters: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // Reading showFilters.value here and in the label makes the label switch between its
        // collapse and expand texts when the flag changes.
        TextButton(onClick = { showFilters.value = !showFilters.value }) {
            Text(if (showFilters.value) "收起筛选" else "筛选明细")
        }
    }
}
