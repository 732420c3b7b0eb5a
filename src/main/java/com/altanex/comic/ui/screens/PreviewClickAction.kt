/*
 * Wraps a preview callback and one media item as a no-argument function.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.GalleryMedia

private class PreviewClickAction(
    val onPreview: (GalleryMedia) -> Unit,
    val item: GalleryMedia,
) : () -> Unit {
    override fun invoke() {
        onPreview.invoke(item)
    }
}
