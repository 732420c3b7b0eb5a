/*
 * Lazy-list item with a small dim note that this build has only Simplified Chinese text, so it
 * offers no switch to other languages.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.dimWhite

internal val LanguageNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "当前蓝湖版本为简体中文，其他语言尚无对应文案，不提供无效切换。",
        color = dimWhite,
        style = MaterialTheme.typography.bodySmall
    )
}
