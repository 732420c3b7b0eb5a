/*
 * Renders the load-more control for media rows as a grid item. It is enabled only while busy is
 * false, and the item scope goes unused.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class MediaLoadMoreItem(
    private val media: ServerPagedRows,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) =
        ServerLoadMore(media, !busy.value)
}
