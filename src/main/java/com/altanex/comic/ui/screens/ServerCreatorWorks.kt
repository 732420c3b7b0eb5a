/*
 * Shows the works pager's loading or error status with a retry action, then its load-more control.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.ServerCreatorWorks(worksPager: ServerPagedRows, busyState: State<Boolean>) {
    val busy = worksPager.busy
    RequestStatus(busy, worksPager.error) { worksPager.retry() }
    // Load-more is enabled only while the outer busy state is false.
    ServerLoadMore(worksPager, !busyState.value)
}
