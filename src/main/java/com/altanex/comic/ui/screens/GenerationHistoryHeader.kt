/*
 * Supplies the list's header item: a detail top bar with a fixed title whose back action calls the
 * given onBack.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.ui.components.DetailTopBar

private class GenerationHistoryHeader(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DetailTopBar(title = "生成记录", onBack = onBack)
    }
}
