/*
 * Draws an invisible slider over a custom bar and turns drags into seeks on the playback state.
 * While dragging, it shows the scrub position instead of the player's position. When paused it
 * seeks on every change; when playing it seeks once on release.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun VideoProgressSlider(
    playback: NativeVideoPlaybackState,
    modifier: Modifier,
    ready: Boolean,
    scrubbing: MutableState<Boolean>,
    scrubPosition: MutableFloatState,
    transparent: SliderColors,
) {
    // While scrubbing, the slider shows the finger's position so that player position updates do
    // not pull it back.
    val currentPosition = if (scrubbing.value) {
        scrubPosition.floatValue
    } else {
        playback.positionMs.toFloat()
    }
    // Duration is floored at 1 ms so the range is never empty. For example, a durationMs of 0
    // gives the range 0..1, and the value is clamped into it.
    Slider(
        value = currentPosition.coerceIn(0f, playback.durationMs.coerceAtLeast(1).toFloat()),
        onValueChange = {
            if (ready) {
                scrubbing.value = true
                scrubPosition.floatValue = it
                // When paused, each change seeks at once so the frame follows the finger.
                if (!playback.playWhenReady) {
                    playback.seekTo(it.toInt())
                }
            }
        },
        onValueChangeFinished = {
            if (ready && scrubbing.value && playback.playWhenReady) {
                // This seeks only if this drag set scrubbing. Scrubbing is cleared afterwards even
                // when the player is not ready.
                playback.seekTo(scrubPosition.floatValue.toInt())
            }
            scrubbing.value = false
        },
        enabled = ready,
        valueRange = 0f..playback.durationMs.coerceAtLeast(1).toFloat(),
        modifier = modifier.fillMaxSize(),
        colors = transparent,
        steps = 0,
        // Invisible scrub layer drawn over the custom progress bar.
        thumb = {},
        track = {},
    )
}
