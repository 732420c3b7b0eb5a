/*
 * Supplies the list's top bar item: a detail bar with a fixed title whose back action calls
 * onBack.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.DetailTopBar

internal class GenerationProgressTopBarItem(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        DetailTopBar(title = "生成流程演示", onBack = onBack)
    }
}
