/*
 * Supplies the header row of the feedback list as a lazy item that draws DetailTopBar with a fixed
 * title and 12 dp of top padding. Back taps go to onBack, and the more action does nothing and has
 * no content description.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.altanex.comic.ui.components.DetailTopBar
import com.altanex.comic.ui.theme.Cyan

private class FeedbackTopBarItem(
    val onBack: () -> Unit
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        DetailTopBar(
            title = "意见反馈",
            onBack = onBack,
            onMore = { },
            moreTint = Cyan,
            moreDescription = null,
            topPadding = 12.dp
        )
    }
}
