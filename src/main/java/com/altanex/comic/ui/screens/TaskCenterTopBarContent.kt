/*
 * Lazy-list item that draws the task center's DetailTopBar with a fixed title and passes onBack on
 * as the bar's back action.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.ui.components.DetailTopBar

internal class TaskCenterTopBarContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DetailTopBar("灵感任务", onBack)
    }
}
