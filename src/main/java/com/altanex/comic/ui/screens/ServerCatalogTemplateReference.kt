/*
 * Decodes a chosen gallery image only to confirm that it can be read, then makes it the reference
 * for the pending template. A failure sets referenceError instead, and the checking flag is
 * cleared in every case.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.media.GallerySelection
import java.util.concurrent.CancellationException

internal suspend fun loadSelectedReference(
    referenceLoader: TemplateReferenceLoader,
    context: Context,
    selection: GallerySelection,
    owner: String?,
    template: String,
    server: ServerSession?,
    pendingTemplateId: MutableState<String>,
    initialReference: MutableState<String>,
    selectedTemplateId: MutableState<String>,
    referenceError: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    try {
        // The image is only decoded to check that it is readable.
        referenceLoader.load(context, selection.uri).recycle()
        // The owner and template were captured when the check began. If the session owner or the
        // pending template changed during the load, the result is dropped so an older pick cannot
        // overwrite a newer one.
        if (owner == server?.let(::currentOwner) && template == pendingTemplateId.value) {
            initialReference.value = selection.uri.toString()
            selectedTemplateId.value = template
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops, rather than being reported as an
        // unreadable image.
        throw cancelled
    } catch (error: Exception) {
        referenceError.value = error.message ?: "图片无法读取，请重新选择"
    } finally {
        checking.value = false
    }
}
