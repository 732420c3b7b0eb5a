/*
 * Loads the image picked from the gallery as a bitmap. If the selection is still current, it
 * records the image's URI and preview and turns on upload mode; otherwise it frees the bitmap. A
 * failure becomes a template error message, and the checking flag is cleared in every case.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.media.GallerySelection
import java.util.concurrent.CancellationException

private suspend fun serverTemplateDetailReferenceCheck(
    referenceLoader: TemplateReferenceLoader,
    context: Context,
    selected: GallerySelection,
    chosenTemplate: String,
    owner: String,
    selectedIdRef: MutableState<String>,
    server: ServerSession,
    selectedReference: MutableState<String>,
    selectedPreview: MutableState<Bitmap?>,
    uploadMode: MutableState<Boolean>,
    templateError: MutableState<String>,
    referenceChecking: MutableState<Boolean>,
) {
    try {
        val bitmap = referenceLoader.load(context, selected.uri)
        // Only apply the result if the template and account are still the ones it was loaded for.
        if (selectedIdRef.value == chosenTemplate && owner == currentOwner(server)) {
            selectedReference.value = selected.uri.toString()
            selectedPreview.value = bitmap
            uploadMode.value = true
        } else {
            // Recycling releases the pixel memory of a bitmap that nothing else will hold.
            bitmap.recycle()
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends, instead of the cancellation being
        // shown as an image-read error.
        throw error
    } catch (error: Exception) {
        templateError.value = error.message ?: "图片无法读取，请重新选择"
    } finally {
        referenceChecking.value = false
    }
}
