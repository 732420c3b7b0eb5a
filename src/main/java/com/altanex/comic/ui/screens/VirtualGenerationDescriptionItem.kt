/*
 * Lazy list item content that shows a generation task's prompt and a cost summary in an expandable
 * description, then a spacer and a fixed small notice line. The task and a shared
 * MutableState<Boolean> come from the constructor. The remembered expand callback writes into that
 * state, and its value is read again on every pass, so toggling it recomposes this item.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.CreationMode
import com.altanex.comic.ui.theme.mutedWhite

internal class VirtualGenerationDescriptionItem(
    private val task: com.altanex.comic.model.VirtualTask,
    private val expanded: androidx.compose.runtime.MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped only when the incoming flags have 16 set and 1 clear and the
        // composer allows skipping. Tracing then never starts, which keeps the start and end trace
        // calls paired.
        if ((changed and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1857704783, changed, -1, "com.altanex.comic.ui.screens.VirtualGenerationScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VirtualFlowScreens.kt:140)")
            }
            // A blank or whitespace-only prompt shows the fixed fallback label instead.
            val visibleDescription = task.spec.prompt.ifBlank { "按参考图生成" }
            // STYLE_REDRAW is tested before isVideo, so it wins if both hold, and it shows only
            // the count. For example, a video task with duration 5 and count 2 gives a string
            // whose last parts are 5s, the ratio, then 2条.
            val costDescription = if (task.spec.mode == CreationMode.STYLE_REDRAW) {
                "图片3.0、${task.spec.count}张"
            } else if (task.spec.mode.isVideo()) {
                "视频3.0、${task.spec.quality}、${task.spec.duration}s、${task.spec.ratio}、${task.spec.count}条"
            } else {
                "图片3.0、${task.spec.quality}、${task.spec.ratio}、${task.spec.count}张"
            }
            val isExpanded = expanded.value
            // The expand callback is created once and kept across recompositions.
            composer.startReplaceGroup(716271772)
            // On first composition the slot holds Composer.Empty, so the lambda is created and
            // stored once and reused afterwards. It always targets the expanded state captured by
            // this instance.
            var onExpand = composer.rememberedValue()
            if (onExpand === Composer.Empty) {
                onExpand = { value: Boolean -> expanded.value = value }
                composer.updateRememberedValue(onExpand)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            CreationResultDescription(
                prompt = visibleDescription,
                isVideo = task.spec.mode.isVideo(),
                costDescription = costDescription,
                expanded = isExpanded,
                onExpand = onExpand as (Boolean) -> Unit,
                composer = composer,
                changed = 24576,
            )
            Spacer(Modifier.height(8.dp), composer, 6)
            Text(
                text = "虚拟 AI · 示例素材 · 不调用真实模型",
                color = mutedWhite,
                fontSize = 10.sp,
                composer = composer,
                changed = 3462,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
