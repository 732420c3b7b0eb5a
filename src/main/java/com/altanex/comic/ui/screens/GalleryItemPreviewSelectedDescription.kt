/*
 * Semantics lambda that sets a selected item's preview description to a fixed prefix followed
 * directly by the item name.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.altanex.comic.media.GalleryMedia

internal class GalleryItemPreviewSelectedDescription(private val item: GalleryMedia) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "预览已选" + item.name
    }
}
