/*
 * Lazy grid item content that shows the load-more control for the given paged rows each time the
 * grid composes this item.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class ServerLibraryLoadMoreItem(
    private val pager: ServerPagedRows,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) = ServerLoadMore(pager)
}
