/*
 * Supplies a lazy list's top bar as one item, with a fixed title and a back action that forwards
 * to the onBack callback given at construction. It uses the same skip check and trace bracketing
 * as the other item renderers.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.ui.components.DetailTopBar

internal class WorkParametersTopBar(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -711383789,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:267)",
            )
        }
        DetailTopBar(title = "生成参数", onBack = onBack)

        // The end event runs only under the same tracing check as the start, so each start is
        // paired with exactly one end.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
