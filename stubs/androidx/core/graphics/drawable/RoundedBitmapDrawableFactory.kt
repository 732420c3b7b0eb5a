/*
 * Stand-in for androidx.core.graphics.drawable.RoundedBitmapDrawableFactory (AAR-only): a bitmap
 * drawable that can be drawn as a circle.
 */
package androidx.core.graphics.drawable

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable

class RoundedBitmapDrawable internal constructor(res: Resources, bitmap: Bitmap) : BitmapDrawable(res, bitmap) {
    var isCircular: Boolean = false

    override fun draw(canvas: Canvas) {
        if (!isCircular) return super.draw(canvas)
        // The shader leaves the bitmap unscaled, where androidx scales it to fill the drawn
        // bounds.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
        val b = bounds
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), minOf(b.width(), b.height()) / 2f, paint)
    }
}

object RoundedBitmapDrawableFactory {
    @JvmStatic
    fun create(res: Resources, bitmap: Bitmap) = RoundedBitmapDrawable(res, bitmap)
}
