/*
 * Lazy-list item with a small dim note that privacy options affect only later public display and
 * do not delete works already saved locally.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.dimWhite

internal val PrivacyOptionsNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "隐私选项仅影响后续公开展示，不会删除已经保存的本地作品。",
        color = dimWhite,
        style = MaterialTheme.typography.bodySmall
    )
}
