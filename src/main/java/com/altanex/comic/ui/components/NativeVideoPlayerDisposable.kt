/*
 * Disposes a native video player's Compose effect. Lifecycle observation ends first. Then the
 * view, if one was set, is released from the shared playback state, stripped of its callbacks and
 * stopped.
 */
package com.altanex.comic.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class NativeVideoPlayerDisposable(
    private val lifecycleOwner: LifecycleOwner?,
    private val observer: LifecycleEventObserver,
    private val viewDelegate: MutableState<LifecycleVideoView?>,
    private val playback: NativeVideoPlaybackState
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner?.lifecycle?.removeObserver(observer)
        viewDelegate.value?.let { player ->
            playback.detach(player)
            player.onUserPlay = null
            player.onUserPause = null
            player.onSurfaceLost = null
            player.preparedDecoder = null
            player.setOnPreparedListener(null)
            player.setOnCompletionListener(null)
            player.setOnInfoListener(null)
            player.stopPlayback()
        }
    }
}
