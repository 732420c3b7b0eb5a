/*
 * Wraps the rules column from ComposableSingletonsWorkflowScreensKt13 in a ProCard as one
 * lazy-list row.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.ProCard

internal object ComposableSingletonsWorkflowScreensKt14 {
    val content: @Composable LazyItemScope.() -> Unit = {
        ProCard(content = ComposableSingletonsWorkflowScreensKt13.content)
    }
}
