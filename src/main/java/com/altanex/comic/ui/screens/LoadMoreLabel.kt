/*
 * Shows the busy text while either pager is loading, and the load-more text otherwise.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.LoadMoreLabel(taskPager: ServerPagedRows, mediaPager: ServerPagedRows) {
    Text(
        if (taskPager.busy || mediaPager.busy) "正在加载…" else "加载更多"
    )
}
