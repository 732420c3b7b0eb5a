/*
 * Renders each sample option as a choice chip; tapping one marks it selected and overwrites the
 * shared prompt with that option plus a fixed descriptive suffix, replacing any text already
 * there.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class SampleChoiceFlow(
    private val row: List<String>,
    private val sampleSelection: MutableState<String>,
    private val prompt: MutableState<String>,
) {
    @Composable
    fun FlowRowScope.Content() {
        row.forEach { option ->
            CreationChoice(
                label = option,
                selected = sampleSelection.value == option,
                enabled = true,
                onClick = {
                    sampleSelection.value = option
                    prompt.value = "$option，电影级构图，细腻光影，描绘角色与环境的互动。"
                }
            )
        }
    }
}
