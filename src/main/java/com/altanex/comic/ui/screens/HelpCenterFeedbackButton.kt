/*
 * Renders a lazy list item holding one action button with a fixed label. A click calls onFeedback
 * directly, and the lambda is passed through unchanged.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.ProActionButton

internal class HelpCenterFeedbackButton(
    private val onFeedback: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProActionButton(
            text = "仍未解决？提交意见反馈",
            onClick = onFeedback,
        )
    }
}
