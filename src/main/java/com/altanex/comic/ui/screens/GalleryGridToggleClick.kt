/*
 * Click callback object that, when invoked, passes its stored gallery item to the toggle handler.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.GalleryMedia

internal class GalleryGridToggleClick(private val onToggle: (GalleryMedia) -> Unit, private val item: GalleryMedia) : () -> Unit {
    override fun invoke() = onToggle(item)
}
