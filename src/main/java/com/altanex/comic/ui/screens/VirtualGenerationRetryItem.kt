/*
 * Lazy list item content showing a retry button for a task. Clicking it passes the task's spec to
 * onRetry, and the button is enabled only while the session holds enough credits.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.model.VirtualTask
import com.altanex.comic.ui.components.ProActionButton

internal class VirtualGenerationRetryItem(
    private val session: VirtualSession,
    private val task: VirtualTask,
    private val onRetry: (GenerationSpec) -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1759899412, changed, -1, "com.altanex.comic.ui.screens.VirtualGenerationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VirtualFlowScreens.kt:145)")
            }
            // Equal amounts allow the retry: credits 10 with cost 10 enables the button, while
            // credits 9 disables it.
            val enabled = session.credits >= task.spec.cost
            // The retry callback is rebuilt only when the callback or the task changes.
            composer.startReplaceGroup(716280739)
            // The non-short-circuit or makes both change checks run on every pass, so each one
            // records its current value.
            val invalid = composer.changed(onRetry) or composer.changedInstance(task)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                // The spec is read from the captured task at click time, not when the callback is
                // built.
                onClick = { onRetry(task.spec) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ProActionButton(
                text = "重试生成",
                onClick = onClick as () -> Unit,
                enabled = enabled,
                composer = composer,
                changed = 6,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
