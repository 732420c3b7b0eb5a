/*
 * Click callback object that hands its stored gallery item to the preview handler when invoked.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.GalleryMedia

internal class GalleryItemPreviewClick(private val onPreview: (GalleryMedia) -> Unit, private val item: GalleryMedia) : () -> Unit {
    override fun invoke() = onPreview(item)
}
