/*
 * Installs a double-tap detector that flips the shared scale to 1 if it is above 1, otherwise to
 * 2. It also clears the shared pan offset, so any zoom above 1 returns to 1.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Double tap switches between 1x and 2x zoom and recenters the image.
internal suspend fun PointerInputScope.toggleZoomOnDoubleTap(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    detectTapGestures(
        onDoubleTap = {
            scale.floatValue = if (scale.floatValue > 1f) 1f else 2f
            offset.value = Offset.Zero
        },
    )
}
