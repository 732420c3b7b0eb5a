/*
 * Holds one loaded page of gallery items and whether more pages follow.
 */
package com.altanex.comic.media

data class GalleryMediaPage(
    val items: List<GalleryMedia>,
    val hasMore: Boolean
)
