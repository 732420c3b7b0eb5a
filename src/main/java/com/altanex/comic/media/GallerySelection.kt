/*
 * Pairs a gallery media source with its chosen content Uri.
 */
package com.altanex.comic.media

import android.net.Uri

data class GallerySelection(
    val source: GalleryMedia,
    val uri: Uri,
)
