/*
 * Supplies the trailing lazy-list item that shows the load-more control for a server-paged list.
 * Each time the list composes it, the item passes its pager and the current composer to
 * ServerLoadMore, with optional trace events around the call.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class LoadMoreItem(
    private val pager: ServerPagedRows,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        `$this$item`: LazyItemScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        // The group is skipped, keeping the earlier output, only when bit 16 is set, the low bit
        // is clear and the composer is skipping. For example, flags 16 skip, while 17 or 0
        // compose.
        if ((`$changed` and 17) == 16 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -386859837,
                `$changed`,
                -1,
                "com.altanex.comic.ui.screens.ServerTicketsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServerTicketsScreen.kt:63)",
            )
        }

        ServerLoadMore(pager, false, `$composer`, ServerPagedRows.`$stable`, 2)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
