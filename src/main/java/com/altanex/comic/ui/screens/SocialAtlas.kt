/*
 * Cuts small bitmaps out of bundled sheet images, picking the sheet and the rectangle from a
 * string key. Each cut is kept in a shared LRU cache. Because calls are synchronized, the cache
 * check, decode and insert run as one step.
 */
package com.altanex.comic.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.altanex.comic.R

internal object SocialAtlas {
    /**
     * Holds at most 24 bitmaps, counted per entry.
     */
    private val cache = LruCache<String, Bitmap>(24)

    @Synchronized
    fun crop(context: Context, key: String): Bitmap {
        // A cache hit skips decoding the sheet.
        cache[key]?.let { return it }
        val resource = when {
            key == "empty_notice" -> R.drawable.lanhu_notice_empty_source
            key == "empty" -> R.drawable.lanhu_empty_source
            // Avatar keys match none of these prefixes, so they fall through to the community
            // sheet.
            key.startsWith("comment") -> R.drawable.lanhu_comments_source
            key.startsWith("illustration") -> R.drawable.lanhu_illustration_source
            else -> R.drawable.lanhu_community_source
        }
        // Turns off density scaling so the crop coordinates match the sheet's raw pixels.
        val options = BitmapFactory.Options().apply { inScaled = false }
        val source = BitmapFactory.decodeResource(context.resources, resource, options)
        return try {
            // Crop rectangle as x, y, width, height within the source sheet
            val rectangle = when {
                key == "empty" -> intArrayOf(180, 540, 390, 260)
                key == "empty_notice" -> intArrayOf(180, 585, 390, 195)
                key.startsWith("comment") -> {
                    // The number after the last underscore picks the slot: comment_1 gives 24,811,
                    // and a missing or other number gives the small last rectangle.
                    when (key.substringAfterLast('_').toIntOrNull()) {
                        0 -> intArrayOf(24, 586, 74, 74)
                        1 -> intArrayOf(24, 811, 74, 74)
                        2 -> intArrayOf(24, 1045, 74, 74)
                        else -> intArrayOf(62, 1236, 28, 28)
                    }
                }
                key.startsWith("avatar") -> {
                    // Indices wrap modulo 4, so avatar_5 gives 1 and crops at 400,651.
                    when (key.substringAfterLast('_').toIntOrNull()?.mod(4)) {
                        1 -> intArrayOf(400, 651, 50, 50)
                        2 -> intArrayOf(38, 1120, 50, 50)
                        3 -> intArrayOf(400, 1120, 50, 50)
                        else -> intArrayOf(38, 593, 50, 50)
                    }
                }
                else -> {
                    when (key.substringAfterLast('_').toIntOrNull()?.mod(4)) {
                        1 -> intArrayOf(386, 197, 340, 398)
                        2 -> intArrayOf(24, 673, 340, 398)
                        3 -> intArrayOf(386, 730, 340, 340)
                        else -> intArrayOf(24, 197, 340, 340)
                    }
                }
            }
            // The result is cached under the full key, so avatar_1 and avatar_5 are stored
            // separately.
            Bitmap.createBitmap(source, rectangle[0], rectangle[1], rectangle[2], rectangle[3])
                .also { cache.put(key, it) }
        } finally {
            // Releases the decoded sheet even when cropping throws.
            source.recycle()
        }
    }
}
