/*
 * Grid footer button that requests the next page from both pagers. It is shown while either pager
 * has more and disabled while either is busy.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun LazyGridItemScope.LoadMoreItem(taskPager: ServerPagedRows, mediaPager: ServerPagedRows) {
    if (taskPager.hasMore || mediaPager.hasMore) {
        TextButton(
            onClick = remember(taskPager, mediaPager) {
                {
                    taskPager.more()
                    mediaPager.more()
                }
            },
            enabled = !taskPager.busy && !mediaPager.busy
        ) {
            LoadMoreLabel(taskPager, mediaPager)
        }
    }
}
