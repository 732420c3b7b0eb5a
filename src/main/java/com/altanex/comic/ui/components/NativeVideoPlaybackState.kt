/*
 * Tracks one player at a time. Attach hands ownership to a new view and resets the per-player
 * flags, and detach clears them only for the current owner. Both paths first capture the outgoing
 * player's position so playback can resume from it.
 */
package com.altanex.comic.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Snapshot-backed playback state shared between a native video player and its controls.
 */
@Stable
class NativeVideoPlaybackState(
    initialPositionMs: Int = 0,
    initialPlayWhenReady: Boolean = false
) {
    private var attachedPlayer: LifecycleVideoView? = null
    var positionMs by mutableIntStateOf(initialPositionMs)
        internal set
    var playWhenReady by mutableStateOf(initialPlayWhenReady)
    var isPlaying by mutableStateOf(false)
        internal set
    var prepared by mutableStateOf(false)
        internal set
    var firstFrameRendered by mutableStateOf(false)
        internal set
    var failed by mutableStateOf(false)
        internal set
    var durationMs by mutableIntStateOf(0)
        internal set

    fun capturePosition() {
        // Only a prepared decoder that is not mid-seek reports a reliable position. Zero is
        // ignored so a freshly reset player does not overwrite a saved position.
        val player = attachedPlayer?.takeIf { it.preparedDecoder != null && !it.seekInProgress }
        if (player != null && player.currentPosition > 0) positionMs = player.currentPosition
    }

    fun seekTo(position: Int): Boolean {
        val player = attachedPlayer ?: return false
        if (!prepared || player.preparedDecoder == null || durationMs <= 0) return false
        // Targets are clamped to just before the end, so with a 5000 ms duration a request for
        // 9000 becomes 4999.
        val boundedPosition = position.coerceIn(0, (durationMs - 1).coerceAtLeast(0))
        player.seekTo(boundedPosition)
        positionMs = boundedPosition
        return true
    }

    // Pauses any previously attached player before taking over with the new one.
    internal fun attach(player: LifecycleVideoView) {
        capturePosition()
        attachedPlayer?.pauseForHost()
        attachedPlayer = player
        prepared = false
        isPlaying = false
        durationMs = 0
        firstFrameRendered = false
        failed = false
    }

    internal fun detach(player: LifecycleVideoView) {
        // The identity check ignores a stale view disposed after another player has already
        // attached.
        if (attachedPlayer !== player) return
        capturePosition()
        attachedPlayer = null
        isPlaying = false
        prepared = false
        firstFrameRendered = false
        failed = false
    }

    internal fun owns(player: LifecycleVideoView): Boolean = attachedPlayer === player
}
