/*
 * Wraps startPlayback as a no-argument lambda that can serve as a click callback.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.ui.components.NativeVideoPlaybackState

internal fun startPlaybackAction(playback: NativeVideoPlaybackState, playing: MutableState<Boolean>): () -> Unit = {
    startPlayback(playback, playing)
}
