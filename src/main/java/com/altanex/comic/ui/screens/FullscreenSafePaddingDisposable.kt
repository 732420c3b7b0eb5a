/*
 * Effect cleanup that removes a global layout listener from the view's tree observer when the
 * effect leaves composition.
 */
package com.altanex.comic.ui.screens

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

class FullscreenSafePaddingDisposable(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener
) : DisposableEffectResult {
    override fun dispose() {
        // A dead observer throws on removal, so the listener is removed only while the observer is
        // alive.
        if (view.getViewTreeObserver().isAlive()) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener)
        }
    }
}
