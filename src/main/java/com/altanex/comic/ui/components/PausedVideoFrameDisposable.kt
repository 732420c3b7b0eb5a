/*
 * Recycles the bitmap that was on display, if any, when the Compose effect is disposed.
 */
package com.altanex.comic.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

internal class PausedVideoFrameDisposable(
    private val displayed: Bitmap?
) : DisposableEffectResult {
    override fun dispose() {
        displayed?.recycle()
    }
}
