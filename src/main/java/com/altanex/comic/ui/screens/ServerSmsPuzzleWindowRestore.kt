/*
 * A disposal result that puts back a window's saved y offset.
 */
package com.altanex.comic.ui.screens

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class ServerSmsPuzzleWindowRestore(
    private val previous: Int?,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null previous means nothing was saved, so nothing is reset.
        if (previous != null) {
            window?.attributes = window?.attributes?.apply { y = previous }
        }
    }
}
