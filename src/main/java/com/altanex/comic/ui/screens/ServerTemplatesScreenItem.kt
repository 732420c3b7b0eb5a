/*
 * Renders the top bar of the cloud-template list, which passes the back action through and makes
 * refresh increment a shared counter.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.altanex.comic.ui.components.DetailTopBar

@Composable
private fun LazyItemScope.ServerTemplatesScreenItem(
    onBack: () -> Unit,
    refresh: MutableIntState
) {
    // Each tap of the refresh action adds one, so the counter takes a new value every time, for
    // example 3 becomes 4.
    DetailTopBar(
        title = "我的云端模板",
        onBack = onBack,
        actionText = "刷新",
        onAction = remember(refresh) { { refresh.intValue += 1 } }
    )
}
