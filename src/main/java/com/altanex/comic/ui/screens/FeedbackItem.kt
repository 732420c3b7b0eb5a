/*
 * Renders one settings row with the feedback label that calls onFeedback directly when tapped.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class FeedbackItem(
    private val onFeedback: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProfileSettingRow(label = "意见反馈", onClick = onFeedback)
    }
}
