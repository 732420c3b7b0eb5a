/*
 * Renders one notice category card: it takes the category at index, filters the visible rows to
 * that category, and summarizes the first match as the preview and date.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import org.json.JSONObject

internal class ServerRecordsCategoryItem(
    private val items: List<String>,
    private val visible: List<JSONObject>,
    private val pager: ServerPagedRows,
    private val groupDelegate: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
                    val type = items[index]
                    // The filter runs on every composition, and rows keep visible order, so latest
                    // is the first match.
                    val rows = visible.filter { noticeCategory(it) == type }
                    val latest = rows.firstOrNull()
                    // With no match, the preview shows one of two fixed texts, depending on
                    // pager.hasMore. The card is unread if any match has a blank read_at, and a
                    // click stores this type in groupDelegate.
                    NoticeCategoryCard(
                        category = type,
                        preview = latest?.let { label(it, "title") } ?: if (pager.hasMore) "查看消息" else "暂无消息",
                        time = latest?.let { serverDate(label(it, "created_at")) }.orEmpty(),
                        unread = rows.any { label(it, "read_at").isBlank() },
                        onClick = remember(groupDelegate, type) { { groupDelegate.value = type } },
                    )
    }
}
