/*
 * Turns previewMedia into a one-argument callback that takes the media to show. The scope is
 * passed through so previewMedia can launch work in it. The preview holder is a MutableState, so
 * previewMedia can set it to a media item or to null.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.media.GalleryMedia
import com.altanex.comic.media.GalleryMediaRepository
import kotlinx.coroutines.CoroutineScope

internal class PreviewMediaAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val repository: GalleryMediaRepository,
    private val active: MutableState<Boolean>,
    private val preview: MutableState<GalleryMedia?>,
    private val notice: MutableState<String>,
) : (GalleryMedia) -> Unit {
    override fun invoke(media: GalleryMedia) {
        previewMedia(scope, busy, repository, active, preview, notice, media)
    }
}
