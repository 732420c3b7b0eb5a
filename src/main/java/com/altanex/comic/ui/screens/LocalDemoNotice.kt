/*
 * Lazy-list item showing a small cyan notice: the content is a local demo, and the documents
 * published on the server are the binding terms.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.cyan

internal val LocalDemoNotice: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "本地演示内容，正式条款以服务器已发布文件为准。",
        color = cyan,
        fontSize = 12.sp
    )
}
