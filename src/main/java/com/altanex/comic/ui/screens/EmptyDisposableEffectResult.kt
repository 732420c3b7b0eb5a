/*
 * Cleanup result for effects with nothing to undo: dispose does nothing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.DisposableEffectResult

object EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
    }
}
