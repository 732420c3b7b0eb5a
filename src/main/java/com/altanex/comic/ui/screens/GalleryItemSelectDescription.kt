/*
 * Semantics lambda that sets the accessibility content description for selecting one gallery item.
 */
package com.altanex.comic.ui.screens

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

import com.altanex.comic.media.GalleryMedia

internal class GalleryItemSelectDescription(private val item: GalleryMedia) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // The description is a fixed prefix joined directly to the item name, with no separator
        // between them.
        semantics.contentDescription = "选择" + item.name
    }
}
