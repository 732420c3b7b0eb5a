/*
 * Emits a lazy-list item with a button that stores the current generation spec as a template and
 * then shows a toast. Storage goes through session.setting under a key made of "template:" and a
 * random UUID. The value is the spec's JSON in its plain toString() form, unlike the formatted
 * copy button.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ProActionButton
import java.util.UUID

internal class WorkParametersSaveTemplateButton(
    private val session: VirtualSession,
    private val spec: GenerationSpec,
    private val onToast: (String) -> Unit,
) {
    @Composable
    operator fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -1366936951,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:277)",
            )
        }
        // The UUID is drawn inside onClick, so pressing twice writes two separate entries with the
        // same spec instead of replacing one. The toast follows the setting call with no check of
        // its outcome.
        ProActionButton(
            "保存为模板",
            onClick = {
                session.setting("template:${UUID.randomUUID()}", spec.json().toString())
                onToast("已保存到热门玩法的我的模板")
            },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
