/*
 * Shows the cloud submit dialog for the spec held as JSON; submitting stores the chosen task id,
 * clears the JSON and navigates to generation progress, while dismissing only clears the JSON.
 */
package com.altanex.comic.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.ImageModelCapability
import com.altanex.comic.ui.screens.CloudSubmitDialog
import org.json.JSONObject

private class CloudSubmitDialogContent(
    private val cloudSpecJson: MutableState<String>, 
    private val selectedTaskId: MutableState<String>, 
    private val destination: MutableState<Destination>, 
    private val backStack: MutableState<List<String>>, 
    private val serverWorkId: MutableState<String>, 
    private val serverCreatorId: MutableState<String>, 
    private val communityWorkEntry: MutableState<String>, 
    private val cloudSpecAttempt: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keying on cloudSpecAttempt resets the remembered callbacks and dialog state whenever
        // that value changes.
        key(cloudSpecAttempt.value) {
            // JSONObject throws on empty or malformed text, so this content needs valid spec JSON
            // whenever it composes; the task id is set before navigating.
            val spec = GenerationSpec.read(JSONObject(cloudSpecJson.value)); val server = ServerSession.get(LocalContext.current); val originalConfirmed = rememberSaveable { mutableStateOf(false) }; CloudSubmitDialog(spec = spec, server = server, selectedImageModel = ImageModelCapability.read(server.capabilities).firstOrNull { it.provider == spec.provider && it.id == spec.model && spec.mode in it.modes }, originalConfirmed = originalConfirmed.value, onOriginalConfirmedChange = { originalConfirmed.value = it }, displayedEstimate = spec.cost.toLong().takeIf { it > 0L }, onDismiss = remember(cloudSpecJson) { { cloudSpecJson.value = "" } }, onSubmitted = remember(selectedTaskId, cloudSpecJson, destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry) { { taskId: String -> selectedTaskId.value = taskId; cloudSpecJson.value = ""; navigate(destination, backStack, serverWorkId, serverCreatorId, communityWorkEntry, Destination.GENERATION_PROGRESS) } })
        }
    }
}
