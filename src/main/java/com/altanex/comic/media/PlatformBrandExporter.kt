/*
 * Draws the platform watermark into the lower right corner of an exported picture, scaled to about
 * a quarter of the picture's width.
 */
package com.altanex.comic.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

object PlatformBrandExporter {
    /** Draws [brand] (the platform mark when null) onto the mutable [target]. */
    fun drawBrand(context: Context, target: Bitmap, brand: Bitmap?) {
        val mark = brand ?: ExportWatermark.brand().bitmap
        val width = (target.width / 4).coerceAtLeast(1)
        val height = (width * mark.height / mark.width.coerceAtLeast(1)).coerceAtLeast(1)
        val margin = target.width / 40
        val right = target.width - margin
        val bottom = target.height - margin
        Canvas(target).drawBitmap(
            mark,
            null,
            Rect(right - width, bottom - height, right, bottom),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    }
}
