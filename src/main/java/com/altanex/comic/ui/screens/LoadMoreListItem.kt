/*
 * List item with a full-width button that asks the pager to load the next page.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class LoadMoreItem(
    private val busy: Boolean,
    private val error: String,
    private val pager: ServerPagedRows,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Taps are ignored while a request is running or an error is showing; the button comes
        // back once busy clears and the error is blank.
        val loadMoreEnabled = !busy && error.isBlank()
        TextButton(
            onClick = pager::more,
            modifier = Modifier.fillMaxWidth(),
            enabled = loadMoreEnabled,
        ) { Text("加载更多") }
    }
}
