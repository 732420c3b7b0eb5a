/*
 * Renders one row of a lazy history list. VirtualHistoryItemContent takes the task at the given
 * index and wraps it in a clickable ProCard that reports the task id to onTask. It hands the card
 * body to VirtualHistoryCardContent, which prints the prompt, a status line and the start time.
 * The click callback is remembered per task and callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.altanex.comic.model.VirtualTask
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

class VirtualHistoryItemContent(
    private val items: List<VirtualTask>,
    private val onTask: (String) -> Unit,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Where the caller left a parameter's bits unset, the composer is asked directly: item
        // adds 4 if changed and 2 if not, and index adds 32 if changed and 16 if not.
        if ((changed and 6) == 0) dirty = dirty or (if (composer.changed(item)) 4 else 2)
        if ((changed and 48) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // For example, changed 128 with item and index both unchanged gives dirty 146, so the row
        // is skipped if the composer allows it. A changed index gives 162, which masks to 130, and
        // the row is redrawn.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws IndexOutOfBoundsException when index is outside items.
            val task: VirtualTask = items[index]
            // This outer group closes only after ProCard below, so the start and end calls must
            // stay balanced.
            composer.startReplaceGroup(746282747)
            // The click callback is rebuilt only when the callback or the task changes.
            composer.startReplaceGroup(-945757473)
            val invalid = composer.changed(onTask) or composer.changedInstance(task)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                // Only the id reaches onTask, taken from the task captured when the callback was
                // last rebuilt.
                onClick = { onTask(task.id) }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            ProCard(
                onClick = onClick as () -> Unit,
                content = rememberComposableLambda(
                    key = -1528721849,
                    tracked = true,
                    block = VirtualHistoryCardContent(task),
                    composer = composer,
                    changed = 54,
                ),
                composer = composer,
                changed = 384,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}

/**
 * Card body for one task: three stacked text lines built only from the task passed in.
 */
internal class VirtualHistoryCardContent(
    private val task: VirtualTask,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(card: ColumnScope, composer: Composer, changed: Int) {
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1528721849, changed, -1, "com.altanex.comic.ui.screens.VirtualHistoryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VirtualFlowScreens.kt:185)")
            }
            Text(
                text = task.spec.prompt.ifBlank { task.spec.mode.label },
                color = paperWhite,
                maxLines = 2,
                composer = composer,
                changed = 384,
                changed1 = 3072,
            )
            Text(
                text = "${task.state} · ${task.spec.count}个 · ${task.spec.cost}虚拟算力",
                color = cyan,
                composer = composer,
                changed = 384,
            )
            Text(
                text = formatVirtualTime(task.started),
                color = mutedWhite,
                composer = composer,
                changed = 384,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
