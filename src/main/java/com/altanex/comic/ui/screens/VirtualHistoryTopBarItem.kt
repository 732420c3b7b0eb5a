/*
 * Lazy list item that draws a DetailTopBar with a fixed title and passes the caller's back action
 * straight through to it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.altanex.comic.ui.components.DetailTopBar

internal class VirtualHistoryTopBarItem(
    private val onBack: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // Nothing is drawn again when the flags have 16 set and 1 clear and the composer permits
        // skipping. Otherwise the bar is rebuilt inside a trace span.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1645192497, changed, -1, "com.altanex.comic.ui.screens.VirtualHistoryScreen.<anonymous>.<anonymous>.<anonymous> (VirtualFlowScreens.kt:181)")
            }
            DetailTopBar(
                title = "生成记录",
                onBack = onBack,
                composer = composer,
                changed = 6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
