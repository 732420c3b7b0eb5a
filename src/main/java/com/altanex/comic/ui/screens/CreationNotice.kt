/*
 * Lazy-list item with a small dim note that the creation screen can still switch image quality
 * temporarily for a single task.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.dimWhite

internal val CreationNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "创作页面仍可为单个任务临时切换画质。",
        color = dimWhite,
        style = MaterialTheme.typography.bodySmall
    )
}
