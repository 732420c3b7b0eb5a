/*
 * Handles double taps on media: for a video it places a like heart at the tap point, clamped
 * inside the bounds, and for any media it then runs the latest like callback read from the State.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

private suspend fun PointerInputScope.detectMediaGestures(
    isVideo: Boolean,
    likeHeart: MutableState<VideoLikeHeart?>,
    likeOnDoubleTap: State<() -> Unit>
) {
    detectTapGestures(
        onDoubleTap = { point ->
            if (isVideo) {
                // The radius is capped at half the smaller side, so radius is never above size
                // minus radius and coerceIn gets a valid range; for example, 72px on an 80px-tall
                // view becomes 40.
                val radius = minOf(
                    36.dp.toPx(),
                    minOf(size.width / 2f, size.height / 2f)
                )
                // Keep the heart fully inside the media bounds
                val center = Offset(
                    x = point.x.coerceIn(radius, size.width - radius),
                    y = point.y.coerceIn(radius, size.height - radius)
                )
                likeHeart.value = VideoLikeHeart(center)
            }
            likeOnDoubleTap.value()
        }
    )
}
