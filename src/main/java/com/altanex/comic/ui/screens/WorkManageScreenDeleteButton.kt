/*
 * Renders one lazy-list item holding a delete button whose click only sets the shared
 * confirmDelete state to true. Whatever reads that state is responsible for the confirmation and
 * the deletion. The item may skip itself, and otherwise the button is bracketed by trace start and
 * end events when tracing is on.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.ui.components.ProActionButton

internal class WorkManageScreenDeleteButton(
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        // Nothing changed since the last composition: skip this item.
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            // With changed = 0x10 the masked value is 0x10, so the group is skipped if the
            // composer allows it. With changed = 0x11 the mask gives 0x11 and the button is
            // emitted again.
            Composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                169725182,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkManageScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:247)",
            )
        }
        ProActionButton("删除作品", onClick = { confirmDelete.value = true })

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
