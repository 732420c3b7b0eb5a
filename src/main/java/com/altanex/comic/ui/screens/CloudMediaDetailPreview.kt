/*
 * Renders a scrollable detail view for one cloud media item: a size-capped preview box with play
 * and fullscreen controls, followed by either the creation description or the file name. The class
 * holds its inputs and shared MutableState handles, and invoke draws them inside a
 * BoxWithConstraintsScope whose constraints set the preview size. Taps write to play, fullScreen,
 * playback and expanded, while ServerMediaPreview callbacks write videoAsset and measuredRatio, so
 * the caller that owns these states sees every change.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.GenerationSpec
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.theme.PaperWhite

import org.json.JSONObject

/**
 * ratio must be positive, because Modifier.aspectRatio rejects zero or negative values and ratio
 * also scales the width bound.
 */
private class CloudMediaDetailPreview(
    private val ratio: Float,
    private val prompt: String,
    private val summary: String,
    private val video: Boolean,
    private val expanded: MutableState<Boolean>,
    private val spec: GenerationSpec?,
    private val onEdit: () -> Unit,
    private val media: JSONObject,
    private val id: String,
    private val previewActive: Boolean,
    private val playback: NativeVideoPlaybackState,
    private val videoAsset: MutableState<LocalAsset?>,
    private val measuredRatio: MutableState<Float>,
    private val privatePreview: Boolean,
    private val busy: Boolean,
    private val play: MutableState<Boolean>,
    private val pendingFullscreen: Boolean,
    private val fullScreen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Preview height is capped at 400dp or 72% of the available height; width follows the aspect ratio.
        val maxHeight = minOf(400.dp, boxScope.maxHeight * 0.72f)
        // Width is the smaller of the screen width minus 35dp (never below 1dp) and the width the
        // capped height allows at this ratio; with 400dp by 800dp available and ratio 0.5, the
        // height cap is min(400, 576) = 400dp and the width is min(365, 200) = 200dp.
        val maxWidth = minOf((boxScope.maxWidth - 35.dp).coerceAtLeast(1.dp), maxHeight * ratio)
        val modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
        val modifier_1 = modifier.padding(start = 12.dp, top = 7.dp, end = 12.dp, bottom = 24.dp)
        Column(
            modifier = modifier_1,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // With matchHeightConstraintsFirst false, the height is derived from the width, so the
            // box height (width / ratio) never exceeds the height cap.
            val modifier_2 = Modifier.align(Alignment.CenterHorizontally).width(maxWidth).aspectRatio(ratio, false).clip(RoundedCornerShape(10.dp)).testTag("cloud-media-detail-preview")
            Box(modifier = modifier_2, contentAlignment = Alignment.Center) {
                // Sound plays only in fullscreen, and with privatePreview only the thumbnail is
                // used; both aspect-ratio callbacks feed the same measuredRatio state.
                ServerMediaPreview(
                    assetId = id,
                    isVideo = video,
                    modifier = Modifier.fillMaxSize(),
                    active = play.value,
                    visible = previewActive,
                    playback = playback,
                    onPlayableAssetChanged = { videoAsset.value = it },
                    muted = !fullScreen.value,
                    loop = true,
                    contentScale = ContentScale.Fit,
                    dimRgbOnly = false,
                    onAspectRatioChanged = { measuredRatio.value = it },
                    useThumbnailOnly = privatePreview,
                    onThumbnailAspectRatioChanged = { measuredRatio.value = it },
                    protectFromPageGesture = video,
                )
                // The play overlay exists only for videos that are not yet playing; a tap arms the
                // player and sets play, which removes the button and makes the preview active.
                if (video && !play.value) {
                    IconButton(onClick = {
                        playback.playWhenReady = true
                        play.value = true
                    }, modifier = Modifier.size(48.dp).testTag("cloud-media-detail-play"), enabled = !busy) {
                        PlayIconContent()
                    }
                }
                // While pendingFullscreen is true this button acts as a close control, handing
                // playback, fullScreen and play to closeFullscreen and skipping the open request;
                // both buttons are disabled while busy.
                IconButton(onClick = {
                    if (pendingFullscreen) {
                        closeFullscreen(playback, fullScreen, play)
                        return@IconButton
                    }
                    fullScreen.value = true
                }, modifier = Modifier.align(Alignment.BottomEnd).size(44.dp).testTag("cloud-media-detail-fullscreen"), enabled = !busy) {
                    FullscreenIconContent(pendingFullscreen)
                }
            }
            Spacer(Modifier.height(18.dp))
            // Either text being non-blank shows the description, and a missing spec or style falls
            // back to an empty style string.
            if (prompt.isNotBlank() || summary.isNotBlank()) {
                CreationResultDescription(
                    prompt = prompt,
                    isVideo = video,
                    summary = summary,
                    expanded = expanded.value,
                    onExpandedChange = { expanded.value = it },
                    style = spec?.style.orEmpty(),
                    onEdit = onEdit,
                )
            } else {
                // Without prompt or summary, the media filename label is shown instead, and a
                // blank label shows nothing.
                val filename = media.label("filename").takeIf { !it.isBlank() }
                if (filename != null) {
                    Text(filename, color = PaperWhite, fontSize = 15.sp)
                }
            }
        }
    }
}
