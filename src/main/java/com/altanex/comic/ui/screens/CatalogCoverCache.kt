/*
 * Process-wide bitmap cache keyed by identity and address joined with '|', synchronized so every
 * thread shares one map.
 */
package com.altanex.comic.ui.screens

import android.graphics.Bitmap
import android.util.LruCache

internal object CatalogCoverCache {
    /**
     * Size is counted in bitmap bytes, so the cache holds up to 16 MiB, evicting least recently
     * used covers.
     */
    private val images = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    @Synchronized
    fun get(identity: String, address: String?): Bitmap? = address?.let { images[identity + '|' + it] }

    @Synchronized
    fun put(identity: String, address: String, image: Bitmap) {
        images.put(identity + '|' + address, image)
    }

    @Synchronized
    fun remove(identity: String, address: String) {
        images.remove(identity + '|' + address)
    }
}
