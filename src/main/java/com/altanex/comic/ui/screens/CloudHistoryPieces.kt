/*
 * Small pieces of the cloud generation history page: the button label text and the row content
 * that shows a task's model, state, cost and prompt.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.json.JSONObject

/** The label of a history page button. */
@Composable
internal fun cloudGenerationText(text: String) {
    Text(text)
}

/** One history row's text, drawn inside the row's button. */
@Composable
internal fun RowScope.CloudHistoryRowContent(task: JSONObject, parameters: JSONObject, modelNames: Map<String, String>) {
    CloudHistoryScreenRowContent(task, parameters, modelNames).content(this)
}
