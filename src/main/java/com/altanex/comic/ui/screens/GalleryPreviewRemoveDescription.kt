/*
 * Semantics lambda that sets the content description to a fixed prefix joined directly to the
 * item's name.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.altanex.comic.media.GalleryMedia

internal class GalleryPreviewRemoveDescription(private val item: GalleryMedia) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "移除已选" + item.name
    }
}
