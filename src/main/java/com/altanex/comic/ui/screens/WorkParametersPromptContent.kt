/*
 * Fills a card body with two text lines: a cyan label, then the work's prompt in paper white, or a
 * fixed placeholder when the prompt is blank. It is invoked with a ColumnScope receiver.
 * WorkParametersPromptCard hands it to ProCard as the card content.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.paperWhite

internal class WorkParametersPromptContent(
    private val work: LocalAsset,
) {
    @Composable
    operator fun invoke(thisProCard: ColumnScope, Composer: Composer, changed: Int) {
        if (changed and 0x11 == 0x10 && Composer.skipping) {
            Composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -1263288425,
                changed,
                -1,
                "com.altanex.comic.ui.screens.WorkParametersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (WorkflowScreens.kt:270)",
            )
        }
        Text("原始提示词", color = cyan)
        // ifBlank covers both an empty prompt and one made only of whitespace. For example, a
        // prompt of two spaces shows the placeholder rather than an apparently empty line.
        Text(work.prompt.ifBlank { "无提示词" }, color = paperWhite)

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
