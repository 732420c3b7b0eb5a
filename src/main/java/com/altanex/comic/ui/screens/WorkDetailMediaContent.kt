/*
 * Renders one work's media as a rounded tile sized from the parent constraints, showing either an
 * inline player or a fitted preview. The shared playing and fullscreen flags, together with the
 * playback state, decide which view appears, and they change only through togglePlayback,
 * startPlayback and openFullscreen. Tapping a video tile toggles playback, and tapping any other
 * asset opens fullscreen. A play overlay and a corner expand button give direct routes to each
 * action.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.theme.InkElevated

@Composable
internal fun BoxWithConstraintsScope.WorkDetailMediaContent(
    aspect: Float,
    workId: Int,
    asset: LocalAsset,
    playing: MutableState<Boolean>,
    playback: NativeVideoPlaybackState,
    playable: Boolean,
    fullscreen: MutableState<Boolean>,
    active: Boolean
) {
    // Width is the available width less 35dp, never below 1dp, and capped so height never exceeds
    // 400dp. For example, maxWidth 300dp with aspect 0.75 gives min(265dp, 300dp) = 265dp, about
    // 353dp high, while maxWidth 600dp gives a 300dp by 400dp tile.
    val width = minOf((maxWidth - 35.dp).coerceAtLeast(1.dp), 400.dp * aspect)
    Box(Modifier
        .width(width)
        .aspectRatio(aspect)
        .testTag("work-detail-media-$workId")
        .clickable(enabled = true) {
            // Videos toggle inline playback; other assets open the fullscreen preview
            if (asset.video) {
                togglePlayback(playback, playing)
            } else {
                openFullscreen(asset, playback, playable, playing, fullscreen)
            }
        }, contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(10.dp))
                .testTag("work-media-bounds-$workId"),
            contentAlignment = Alignment.Center
        ) {
            // The inline player appears only while a video plays outside fullscreen; every other
            // case falls back to the preview.
            if (playing.value && asset.video && !fullscreen.value) {
                NativeVideoPlayer(
                    asset,
                    Modifier.fillMaxSize(),
                    playbackState = playback,
                    active = active,
                    useController = false
                )
            } else {
                AssetPreview(asset, Modifier.fillMaxSize(), ContentScale.Fit, InkElevated)
            }
            // The overlay also stays up when playing is set but playWhenReady is false, so a
            // paused video can restart from here.
            if (asset.video && (!playing.value || !playback.playWhenReady)) {
                // This nested clickable takes taps inside its 48dp, so they call startPlayback
                // rather than the tile's toggle.
                Box(
                    Modifier
                        .size(48.dp)
                        .clickable(
                            enabled = true,
                            onClick = {
                                startPlayback(playback, playing)
                            }), Alignment.Center
                ) {
                    CreationPlayGlyph("播放视频")
                }
            }
            // The expand button is shown for every asset, which gives videos a route into
            // fullscreen, since their tile tap only toggles playback.
            Box(
                Modifier
                    .align(Alignment.BottomEnd)
                    .size(44.dp)
                    .testTag("library-media-fullscreen")
                    .clickable(enabled = true) {
                        openFullscreen(asset, playback, playable, playing, fullscreen)
                    }, Alignment.Center) {
                CreationExpandGlyph("全屏预览", Modifier.offset(1.5.dp, 1.5.dp))
            }
        }
    }
}
