/*
 * Emits a lazy-list item with a button that copies the work's raw prompt through
 * WorkParametersScreen$copy, passing the context and onToast along. The enabled flag is recomputed
 * from work.prompt on every composition that is not skipped.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.ProActionButton

internal class WorkParametersCopyPromptButton(
    private val work: LocalAsset,
    private val context: Context,
    private val onToast: (String) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {
    override fun invoke(thisItem: LazyItemScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -471971730,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:281)",
            )
        }
        // isNotBlank turns the button off for an empty or whitespace-only prompt. This matches the
        // case where WorkParametersPromptContent shows its placeholder, so the button is never
        // enabled for text the card shows as missing.
        ProActionButton(
            "复制提示词",
            enabled = work.prompt.isNotBlank(),
            onClick = { `WorkParametersScreen$copy`(context, onToast, work.prompt) },
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
