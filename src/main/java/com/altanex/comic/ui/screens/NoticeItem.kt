/*
 * Renders one notice row and builds a click action that reports the notice's position.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class NoticeItem(
    private val items: List<Notice>,
    private val onOpenNotice: (Int) -> Unit,
    private val readAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val notice = items[index]
        // Read-all changes only what is displayed; the notice's own unread flag stays as it is.
        val unread = notice.unread && !readAll.value
        // Keyed on all three inputs, so the action is rebuilt only when one of them changes.
        val onClick = remember(onOpenNotice, notice, index) { NoticeOpenAction(onOpenNotice, notice, index) }
        NoticeRow(notice = notice, unread = unread, onClick = onClick)
    }
}
