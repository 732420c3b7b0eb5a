/*
 * Holds previews of cloud image results keyed by media id as Compose state and owns each preview's
 * local file: replacing or removing a preview deletes its old file, and once clear() has run,
 * newly arriving files are deleted at once. retryRevision is a counter that observers can watch to
 * retry.
 */
package com.altanex.comic.ui.screens

import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import com.altanex.comic.model.LocalAsset
import java.io.File

internal class CloudImageResultPreviews {
    val assets = mutableStateMapOf<String, LocalAsset>()
    val errors = mutableStateMapOf<String, String>()
    val revokedMedia = mutableStateMapOf<String, Boolean>()
    var retryRevision by mutableIntStateOf(0)
        private set
    /**
     * New previews get negative, decreasing ids (-1, -2, ...); a replaced entry keeps its existing
     * id.
     */
    private var nextId = -1
    private var disposed = false

    fun retry() { retryRevision += 1 }
    fun current(): Boolean = !disposed

    fun put(media: String, file: File, title: String, prompt: String, parameters: String, marker: String) {
        if (disposed) {
            file.delete()
            return
        }
        val previous = assets[media]
        assets[media] = LocalAsset(previous?.id ?: nextId--, Uri.fromFile(file).toString(), title,
            cloud = true, prompt = prompt, enhancedPrompt = prompt,
            parameters = parameters, taskId = marker)
        errors.remove(media)
        // Deleting only after the swap means the map never refers to an already deleted file.
        previous?.uri?.let { previousUri -> (Uri.parse(previousUri).path?.let(::File))?.delete() }
    }

    fun remove(media: String) {
        assets.remove(media)?.uri?.let { uri -> (Uri.parse(uri).path?.let(::File))?.delete() }
        errors.remove(media)
    }

    fun clear() {
        disposed = true
        assets.keys.toList().forEach(::remove)
        errors.clear()
        revokedMedia.clear()
    }
}
