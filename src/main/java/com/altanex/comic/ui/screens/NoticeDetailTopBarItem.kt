/*
 * Supplies the top bar item for the notice detail list, with a fixed title and a back action that
 * calls onBack.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.DetailTopBar

private class NoticeDetailTopBarItem(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        DetailTopBar(title = "消息详情", onBack = onBack)
    }
}
