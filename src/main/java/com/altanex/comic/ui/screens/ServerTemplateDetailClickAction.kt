/*
 * Packs everything a template-detail click needs into one () -> Unit object: UI flags, prompt and
 * template states, the server session, the model list, callbacks, and the states for update time,
 * pending spec, restored patch, references and saving. Calling it hands all of these to
 * serverTemplateDetailClickAction.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.VideoModelCapability
import org.json.JSONObject

private class ServerTemplateDetailClickAction(
    private val advancedControls: Boolean,
    private val supportsReferenceImage: Boolean,
    private val prompt: MutableState<String>,
    private val templates: MutableState<List<VideoTemplateSpec>>,
    private val json: JSONObject,
    private val server: ServerSession,
    private val chosenTemplate: String,
    private val owner: String,
    private val items: List<EditableModel>,
    private val mode: CreationMode,
    private val capability: VideoModelCapability,
    private val index: Int?,
    private val onChange: (String) -> Unit,
    private val onDone: (String) -> Unit,
    private val updatedAt: MutableState<String>,
    private val submittingSpec: MutableState<String>,
    private val restoredRequestPatch: MutableState<String>,
    private val referenceResults: MutableState<List<ServerMediaReference>>,
    private val saving: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Arguments are positional, so their order must match serverTemplateDetailClickAction's
     * parameter list. The MutableState objects are passed by reference, so anything that function
     * writes is seen by every holder of the same states.
     */
    override fun invoke() = serverTemplateDetailClickAction(
        advancedControls,
        supportsReferenceImage,
        prompt,
        templates,
        json,
        server,
        chosenTemplate,
        owner,
        items,
        mode,
        capability,
        index,
        onChange,
        onDone,
        updatedAt,
        submittingSpec,
        restoredRequestPatch,
        referenceResults,
        saving,
    )
}
