/*
 * Captures the asset, player state, playable flag and the playing and fullScreen flags as a
 * no-argument action. Each call passes these same values, including an asset that may be null, to
 * openFullscreen.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.NativeVideoPlaybackState

private class OpenFullscreenAction(
    private val asset: LocalAsset?,
    private val playback: NativeVideoPlaybackState,
    private val playable: Boolean,
    private val playing: MutableState<Boolean>,
    private val fullScreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openFullscreen(asset ?: return, playback, playable, playing, fullScreen)
    }

}
