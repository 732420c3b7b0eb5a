/*
 * Grid key provider that maps an index to its item, then applies the supplied key function.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.GalleryMedia

private class GalleryMediaKeyAt(
    private val key: (GalleryMedia) -> Any,
    private val items: List<GalleryMedia>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
