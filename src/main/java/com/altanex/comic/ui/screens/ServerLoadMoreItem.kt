/*
 * Lazy-list item that draws ServerLoadMore for pager.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ServerLoadMoreItem(
    private val pager: ServerPagedRows,
    private val actionBusy: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading actionBusy.value here subscribes this item, so it recomposes whenever the flag
        // flips; the negated flag is the second argument.
        ServerLoadMore(pager, !actionBusy.value)
    }
}
