/*
 * Captures the five arguments of openFullscreen in a no-argument lambda; nothing runs until the
 * returned function is invoked, e.g. on click.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.NativeVideoPlaybackState

internal fun openFullscreenAction(asset: LocalAsset, playback: NativeVideoPlaybackState, playable: Boolean, playing: MutableState<Boolean>, fullscreen: MutableState<Boolean>): () -> Unit = {
    openFullscreen(asset, playback, playable, playing, fullscreen)
}
