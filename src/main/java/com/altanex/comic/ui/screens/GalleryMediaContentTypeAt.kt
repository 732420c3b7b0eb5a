/*
 * Content-type provider that maps an index to its item, then to that item's content type, which
 * may be null.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.GalleryMedia

private class GalleryMediaContentTypeAt(
    private val contentType: (GalleryMedia) -> Any?,
    private val items: List<GalleryMedia>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
