/*
 * Shows the cloud submit dialog for the spec JSON held in submittingSpec. Dismissing or submitting
 * clears that string, and a submit also passes the task id to onSubmitted.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.model.GenerationSpec
import org.json.JSONObject

@Composable
internal fun ServerTemplateDetailSubmitDialog(submittingSpec: MutableState<String>, onSubmitted: (String) -> Unit) {
    val spec = GenerationSpec.read(JSONObject(submittingSpec.value))
    val originalConfirmed = rememberSaveable { mutableStateOf(false) }
    CloudSubmitDialog(
        spec = spec,
        server = ServerSession.get(LocalContext.current),
        selectedImageModel = ImageModelCapability.read(ServerSession.get(LocalContext.current).capabilities).firstOrNull { it.provider == spec.provider && it.id == spec.model && spec.mode in it.modes },
        originalConfirmed = originalConfirmed.value,
        onOriginalConfirmedChange = { originalConfirmed.value = it },
        displayedEstimate = spec.cost.toLong().takeIf { it > 0L },
        onDismiss = { submittingSpec.value = "" },
        onSubmitted = { taskId -> submittingSpec.value = ""; onSubmitted(taskId) },
    )
}
