/*
 * A load-more footer for a plain lazy list that works like the staggered-grid footer. Clicking it
 * calls more on the paged feed, and the button is disabled while busy is true.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class ServerCommunityLoadMoreItem(
    private val feedPager: ServerPagedRows,
    private val busy: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(
            onClick = feedPager::more,
            enabled = !busy,
        ) { Text("加载更多作品") }
    }
}
