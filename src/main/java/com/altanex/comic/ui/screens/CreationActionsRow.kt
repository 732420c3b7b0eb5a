/*
 * Builds the inline actions beside the creation prompt, choosing them from the current mode,
 * template title, style and starting spec. Clicks write straight into the shared MutableState
 * holders passed in. Mode is read again through readMode inside each click handler, so a handler
 * acts on the mode current at click time.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.CreationMode
import com.altanex.comic.model.GenerationSpec
import org.json.JSONArray

@Composable
internal fun FlowRowScope.CreationActionsRow(
    prompt: MutableState<String>,
    sampleSelection: MutableState<String>,
    mode: MutableState<CreationMode>,
    videoRefs: MutableState<List<String>>,
    videoAssetRows: MutableState<String>,
    supportsVideoAssetLibrary: Boolean,
    imageRefs: MutableState<List<String>>,
    imageAssetRows: MutableState<String>,
    templateTitle: MutableState<String>,
    style: MutableState<String>,
    showCamera: MutableState<Boolean>,
    initialSpec: GenerationSpec?,
) {
    // Restoring needs a non-TEXT_VIDEO mode, a non-blank template title and a spec. Otherwise the
    // row only offers clearing, and only once the prompt has text.
    if (readMode(mode) == CreationMode.TEXT_VIDEO || readTemplateTitle(templateTitle).isBlank() || initialSpec == null) {
        if (readPrompt(prompt).isNotBlank()) {
            // Video modes other than TEXT_VIDEO get the Refresh icon, and the rest get the delete
            // icon. Both clear the same way.
            val isVideo = readMode(mode).isVideo() && readMode(mode) != CreationMode.TEXT_VIDEO
            CreationInlineAction(if (isVideo) "重置" else "删除", if (isVideo) Icons.Outlined.Refresh else Icons.Outlined.DeleteOutline) {
                writePrompt(prompt, "")
                writeSampleSelection(sampleSelection, "")
                if (readMode(mode) == CreationMode.TEXT_VIDEO) writeTemplateTitle(templateTitle, "")
            }
        }
    } else {
        CreationInlineAction("重置", Icons.Outlined.Refresh) {
            writePrompt(prompt, initialSpec.prompt)
            writeSampleSelection(sampleSelection, "")
            if (readMode(mode) == CreationMode.IMAGE_VIDEO) {
                writeVideoRefs(videoRefs, initialSpec.references)
                // Without video asset library support, the rows reset to an empty JSON array,
                // "[]", instead of the spec's assets.
                val restored = if (supportsVideoAssetLibrary) initialSpec.assetReferences.map { it.savedJson() } else emptyList()
                writeVideoAssetRows(videoAssetRows, JSONArray(restored).toString())
            }
            // Image assets are restored whatever the library flag. Modes other than IMAGE_VIDEO
            // and IMAGE_IMAGE get only the prompt back.
            if (readMode(mode) == CreationMode.IMAGE_IMAGE) {
                writeImageRefs(imageRefs, initialSpec.references)
                writeImageAssetRows(imageAssetRows, JSONArray(initialSpec.assetReferences.map { it.savedJson() }).toString())
            }
        }
    }
    if (!readMode(mode).isVideo() && readStyle(style).isNotBlank()) {
        CreationInlineAction("清除风格", Icons.Outlined.Close, 88.dp) { writeStyle(style, "") }
    }
    // TEXT_VIDEO and any other video mode except IMAGE_VIDEO offer the camera.
    if (readMode(mode).isVideo() && readMode(mode) != CreationMode.IMAGE_VIDEO) {
        CreationCameraAction { writeShowCamera(showCamera, true) }
    }
}
