/*
 * The watermark image drawn onto exported pictures: the platform name on a translucent pill.
 */
package com.altanex.comic.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

class ExportWatermark(val bitmap: Bitmap) {
    companion object {
        /** The platform brand mark, about 240 by 64 pixels. */
        fun brand(): ExportWatermark {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.WHITE
                textSize = 36f
                isFakeBoldText = true
            }
            val text = "AltaNex AI"
            val width = (paint.measureText(text) + 40f).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, 64, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(96, 0, 0, 0) }
            canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), 64f), 32f, 32f, pill)
            canvas.drawText(text, 20f, 44f, paint)
            return ExportWatermark(bitmap)
        }
    }
}
