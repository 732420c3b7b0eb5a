/*
 * Draws one notice row in a lazy list, choosing the card from the shared group state. The
 * interaction group gets a card with separate open and select handlers. Other groups get a content
 * card with the group name, an unread marker and a formatted time label.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.model.VirtualNotice
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.noticeTimeLabel
import java.time.Instant

private class NoticeItemContent(
    private val items: List<Any?>,
    private val session: VirtualSession,
    private val group: MutableState<String>,
    private val selected: MutableState<VirtualNotice?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val notice = items[index] as VirtualNotice
        // Reading group.value here makes a group change recompose rows with the other card.
        // Handlers are rebuilt only when the session or notice changes.
        if (group.value == "互动通知") NoticeInteractionCard(
            notice.title,
            notice.body,
            noticeTime(notice.time),
            remember(session, notice) { OpenInteractionNotice(session, notice) },
            remember(session, notice) { SelectInteractionNotice(session, notice, selected) }
        ) else NoticeContentCard(
            group.value,
            notice.title,
            notice.body,
            noticeTimeLabel(Instant.ofEpochMilli(notice.time)),
            !notice.read,
            remember(session, notice) { OpenContentNotice(session, notice) }
        ) {
            // The trailing handler marks the notice read in the session, then stores it as the
            // selection.
            session.markRead(notice.id)
            selected.value = notice
        }
    }
}
