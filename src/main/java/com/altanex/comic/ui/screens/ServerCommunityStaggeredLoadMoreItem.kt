/*
 * A staggered-grid footer item made of a text button that asks the paged feed for more rows.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

private class ServerCommunityStaggeredLoadMoreItem(
    private val feedPager: ServerPagedRows,
    private val busy: Boolean,
) {
    @Composable
    operator fun LazyStaggeredGridItemScope.invoke() {
        // The enabled state follows the busy value given when this instance was built, so the
        // button stays disabled until a new instance is created with busy false.
        TextButton(
            onClick = feedPager::more,
            enabled = !busy,
        ) { Text("加载更多作品") }
    }
}
