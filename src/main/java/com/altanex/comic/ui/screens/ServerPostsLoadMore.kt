/*
 * Renders the grid's load-more footer from a shared pager, gated by a shared busy flag.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServerPostsLoadMore(
    private val pager: ServerPagedRows,
    private val actionBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyStaggeredGridItemScope) {
        // Passes enabled only while no post action is pending.
        ServerLoadMore(pager, !actionBusy.value)
    }
}
