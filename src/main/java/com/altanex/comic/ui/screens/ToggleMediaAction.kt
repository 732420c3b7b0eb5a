/*
 * Adapts toggle to a one-argument callback that takes the tapped GalleryMedia. The config and
 * state holders are fixed when the object is built, and only the media item varies per call.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryPickerConfig

internal class ToggleMediaAction(
    private val config: GalleryPickerConfig,
    private val busy: MutableState<Boolean>,
    private val selectedTokens: MutableState<List<String>>,
    private val latestHistory: State<List<GalleryMedia>>,
    private val notice: MutableState<String>,
) : (GalleryMedia) -> Unit {
    override fun invoke(media: GalleryMedia) {
        toggle(config, busy, selectedTokens, latestHistory, notice, media)
    }
}
