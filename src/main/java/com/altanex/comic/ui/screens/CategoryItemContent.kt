/*
 * Draws one category row in a lazy list. The indexed item is taken as a category name, and the
 * visible notices that match it supply the card's newest title, its time and an unread flag. A
 * remembered click handler shares the group state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.model.VirtualNotice

private class CategoryItemContent(
    private val items: List<Any?>,
    private val visible: List<VirtualNotice>,
    private val group: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index] as String
        val categoryNotices = visible.filter { noticeCategory(it) == category }.sortedByDescending { it.time }
        NoticeCategoryCard(
            category,
            categoryNotices.firstOrNull()?.title ?: "暂无消息",
            categoryNotices.firstOrNull()?.let { noticeTime(it.time) } ?: "",
            categoryNotices.any { !it.read },
            remember(group, category) { CategoryClick(category, group) }
        )
    }
}
