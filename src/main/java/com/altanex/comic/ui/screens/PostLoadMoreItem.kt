/*
 * Renders the load-more grid item for post rows. It is enabled only while busy is false, read each
 * time the item composes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class PostLoadMoreItem(
    private val posts: ServerPagedRows,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) =
        ServerLoadMore(posts, !busy.value)
}
