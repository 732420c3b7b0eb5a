/*
 * Emits a lazy-list item with a single button whose click handler is the onRecreate callback
 * itself, passed through without wrapping. The class holds no state, so what recreation does is
 * decided entirely by whoever constructs it.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.ui.components.ProActionButton

internal class WorkParametersRecreateButton(
    private val onRecreate: () -> Unit,
) {
    @Composable
    operator fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        // A skipped pass returns before this point, leaving neither a start event nor an unmatched
        // end.
        if (isTraceInProgress()) {
            traceEventStart(
                1737152751,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:282)",
            )
        }
        ProActionButton("使用同款参数再次创作", onClick = onRecreate)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
