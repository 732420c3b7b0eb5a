/*
 * Renders the text of one cloud history row from a task.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

internal class CloudHistoryScreenRowContent(
    private val task: JSONObject,
    private val parameters: JSONObject,
    private val modelNames: Map<String, String>,
) {
    /**
     * A missing cost prints 0 and a missing state or prompt becomes an empty string, as org.json's
     * opt getters return. The prompt is cut to its first 70 characters.
     */
    val content: @Composable RowScope.() -> Unit = {
        val model = taskModelLabel(task, parameters, modelNames)
        val state = cloudTaskState(task.optString("state"))
        val cost = task.optLong("cost")
        val prompt = task.optString("prompt")
        Text("$model · $state · $cost 算力\n${prompt.take(70)}")
    }
}
