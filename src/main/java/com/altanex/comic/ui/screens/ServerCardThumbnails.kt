/*
 * Exposes one call that clears ServerPreviewCache's in-memory contents.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerPreviewCache

object ServerCardThumbnails {
    fun clear() = ServerPreviewCache.clearMemory()
}
