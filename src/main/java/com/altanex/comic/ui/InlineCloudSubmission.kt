/*
 * The create tab's slot for a staged cloud submission: reads the staged spec JSON and shows the
 * cloud submit dialog for it, one dialog per attempt id, asking for the original-image
 * authorisation for image requests and confirming the quoted cost against the spec's estimate.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.ui.screens.CloudSubmitDialog
import org.json.JSONObject

/** A blank specJson shows nothing; onDismiss lets the route drop the staged spec. */
@Composable
internal fun InlineCloudSubmission(
    specJson: String,
    attemptId: String,
    onSubmitted: (String) -> Unit,
    onDismiss: () -> Unit = {},
) {
    if (specJson.isBlank()) return
    val server = ServerSession.get(LocalContext.current)
    key(attemptId) {
        val spec = GenerationSpec.read(JSONObject(specJson))
        val originalConfirmed = rememberSaveable { mutableStateOf(false) }
        CloudSubmitDialog(
            spec = spec,
            server = server,
            selectedImageModel = ImageModelCapability.read(server.capabilities)
                .firstOrNull { it.provider == spec.provider && it.id == spec.model && spec.mode in it.modes },
            originalConfirmed = originalConfirmed.value,
            onOriginalConfirmedChange = { originalConfirmed.value = it },
            onDismiss = onDismiss,
            onSubmitted = onSubmitted,
            displayedEstimate = spec.cost.toLong().takeIf { it > 0L },
        )
    }
}
