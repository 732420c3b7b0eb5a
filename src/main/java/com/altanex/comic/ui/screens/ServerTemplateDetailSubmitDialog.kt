/*
 * Shows the cloud submit dialog for the spec JSON held in submittingSpec. Dismissing or submitting
 * clears that string, and a submit also passes the task id to onSubmitted.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.model.GenerationSpec
import org.json.JSONObject

@Composable
private fun ServerTemplateDetailSubmitDialog(submittingSpec: MutableState<String>, onSubmitted: (String) -> Unit) {
    val spec = GenerationSpec.read(JSONObject(submittingSpec.value))
    CloudSubmitDialog(
        spec = spec,
        onDismiss = { submittingSpec.value = "" },
        onSubmitted = { taskId -> submittingSpec.value = ""; onSubmitted(taskId) },
    )
}
