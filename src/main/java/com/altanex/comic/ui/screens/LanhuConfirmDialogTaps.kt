/*
 * Runs an empty-handler tap detector inside a pointer-input scope.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Swallows taps so they don't reach content behind the dialog.
suspend fun PointerInputScope.awaitLanhuConfirmTaps() {
    // The handler does nothing; the call suspends until the scope ends.
    detectTapGestures(onTap = {})
}
