/*
 * Provides a list item holding a single action button that opens the sample result.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.ProActionButton

internal class GenerationProgressOpenResultItem(
    private val onOpenResult: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The button shows an outlined play icon, and clicking it calls onOpenResult directly with
        // no extra checks.
        ProActionButton(
            text = "查看示例作品",
            onClick = onOpenResult,
            icon = Icons.Outlined.PlayCircleOutline,
        )
    }
}
