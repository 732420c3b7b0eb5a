/*
 * Lazy-list item showing a small dim hint that sends questions to the feedback channel. It uses
 * the theme's bodySmall style, so it follows typography changes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.dimWhite

internal val ContactHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "如有疑问，请通过意见反馈联系我们。",
        color = dimWhite,
        style = MaterialTheme.typography.bodySmall
    )
}
