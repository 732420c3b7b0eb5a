/*
 * Wraps startPlayback, with its captured playback state and playing flag, as a reusable
 * no-argument action that forwards both unchanged on every call.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.ui.components.NativeVideoPlaybackState

private class StartPlaybackAction(
    private val playback: NativeVideoPlaybackState,
    private val playing: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        startPlayback(playback, playing)
    }

}
