/*
 * Holds eighteen values for one media item and, when invoked with a Composer and an Int, passes
 * all of them to nativeMediaContent, followed by those two arguments. The values include the
 * asset, its modifier, the playback state and the display flags.
 */
package com.altanex.comic.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import com.altanex.comic.model.LocalAsset

internal class NativeMediaLambda5(
    private val asset: LocalAsset,
    private val modifier: Modifier,
    private val selected: Boolean,
    private val playbackState: NativeVideoPlaybackState,
    private val muted: Boolean,
    private val looping: Boolean,
    private val controls: Boolean,
    private val onClick: (() -> Unit)?,
    private val clipToBounds: Boolean,
    private val contentScale: ContentScale,
    private val showPreview: Boolean,
    private val showLoading: Boolean,
    private val aspectRatio: Float?,
    private val visible: Boolean,
    private val enabled: Boolean,
    private val placeholderRes: Int,
    private val tint: Int,
    private val fallbackRes: Int
) : (Composer, Int) -> Unit {
    /**
     * Every call reuses the values fixed at construction, so showing something different needs a
     * new instance. A null onClick or aspectRatio is passed on as it is.
     */
    override fun invoke(
        p1: Composer,
        p2: Int
    ) = nativeMediaContent(
        asset,
        modifier,
        selected,
        playbackState,
        muted,
        looping,
        controls,
        onClick,
        clipToBounds,
        contentScale,
        showPreview,
        showLoading,
        aspectRatio,
        visible,
        enabled,
        placeholderRes,
        tint,
        fallbackRes,
        p1,
        p2
    )
}
