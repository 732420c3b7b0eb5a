/*
 * Wraps the load-more footer for a lazy list, passing the shared pager and blocking loading while
 * an action is busy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServerRecordsLoadMoreItem(
    private val pager: ServerPagedRows,
    private val actionBusy: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
                    ServerLoadMore(pager, !actionBusy.value)
    }
}
