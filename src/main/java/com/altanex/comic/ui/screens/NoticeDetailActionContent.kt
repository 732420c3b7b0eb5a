/*
 * Lazy-list item that shows the notice's action button; its label depends on noticeIndex, and a
 * click runs onAction.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.ui.components.ProActionButton

internal class NoticeDetailActionContent(
    private val noticeIndex: Int,
    private val onAction: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ProActionButton(
            text = when (noticeIndex) {
                0 -> "查看生成记录"
                1, 3 -> "查看相关主页"
                2 -> "前往任务中心"
                else -> "我知道了"
            },
            onClick = onAction
        )
    }
}
