/*
 * Shows a small, dim note whose wording depends on completed: one text once the demo has finished,
 * another while it is still running.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.theme.dimWhite

private class GenerationProgressStatusItem(
    private val completed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Reading completed.value during composition makes this text recompose whenever that state
        // changes.
        Text(
            text = if (completed.value) "当前为本地交互演示，AI服务尚未接入。" else "当前为演示动画，离开页面后不执行后台生成任务。",
            color = dimWhite,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
