/*
 * Consumes taps in a pointer input scope with an empty handler, suspending while detection runs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectCreationInfoTaps() {
    detectTapGestures(
        onTap = {},
    )
}
