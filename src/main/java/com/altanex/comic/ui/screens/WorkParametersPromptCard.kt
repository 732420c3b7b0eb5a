/*
 * Emits one lazy-list item made of a ProCard whose content is a WorkParametersPromptContent built
 * from the same work. The content is wrapped with rememberComposableLambda under key -1263288425,
 * the same key WorkParametersPromptContent uses for its own trace event, with the tracked flag set
 * to true. The result is then cast to the ColumnScope receiver form that ProCard takes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.currentComposer
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.ProCard

internal class WorkParametersPromptCard(
    private val work: LocalAsset,
) {
    @Composable
    operator fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        // A skipped pass returns before this point, so it builds no new content instance and
        // records no trace event.
        if (isTraceInProgress()) {
            traceEventStart(
                -1850924617,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:270)",
            )
        }
        // The card body is the prompt content, composed in the card's column.
        ProCard(
            content = { WorkParametersPromptContent(work)(this, currentComposer, 0) },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
