/*
 * Emits a lazy-list item with a button that copies the full generation spec. On click, the text of
 * spec.json() formatted with argument 2 is passed with the context and onToast to
 * WorkParametersScreen$copy. This is the same helper WorkParametersCopyPromptButton uses for the
 * prompt.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.ui.components.ProActionButton

internal class WorkParametersCopySpecButton(
    private val context: Context,
    private val onToast: (String) -> Unit,
    private val spec: GenerationSpec,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                1133560978,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:276)",
            )
        }
        // The spec is serialized at click time, not during composition, so each click copies the
        // spec this instance holds at that moment.
        ProActionButton(
            "复制全部参数",
            onClick = { `WorkParametersScreen$copy`(context, onToast, spec.json().toString(2)) },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
