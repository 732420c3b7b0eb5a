/*
 * The body of a cloud media detail page and of its full-screen image dialog: a size-capped preview
 * of the item (a video plays in place after the play button), the full-screen control, and below
 * it the creation description (prompt and parameter summary, with re-edit) or the file name. All
 * state is owned by CloudMediaDetailScreen and arrives as values with setters.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.PaperWhite
import org.json.JSONObject

/**
 * The detail body inside the page's preview area. The preview is at most 400dp or 72% of the area
 * high, and as wide as [aspectRatio] allows within the area less 35dp.
 */
@Composable
internal fun BoxWithConstraintsScope.CloudMediaDetailContent(
    media: JSONObject,
    isVideo: Boolean,
    mediaId: String,
    prompt: String,
    generationSummary: String,
    generationSpec: GenerationSpec?,
    aspectRatio: Float,
    playbackEnabled: Boolean,
    play: Boolean,
    fullscreen: Boolean,
    selectedVideo: LocalAsset?,
    isFavorite: Boolean,
    busy: Boolean,
    playerState: NativeVideoPlaybackState,
    showDetails: Boolean,
    onAspectRatioChange: (Float) -> Unit,
    onPlayChange: (Boolean) -> Unit,
    onOpenVideo: (LocalAsset?) -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
    onShowDetailsChange: (Boolean) -> Unit,
    onEdit: (() -> Unit)?,
) {
    // Height is capped twice: with maxHeight 500dp this gives 360dp (72%), while 700dp would give
    // 504dp and is cut to 400dp.
    val previewHeight = minOf(400.dp, maxHeight * 0.72f)
    // Width is the smaller of the space left after 35dp of margin and the width the ratio asks
    // for. With maxWidth 400dp and height 400dp, a 9:16 item needs 225dp and gets it, while a 16:9
    // item would need about 711dp and is held to 365dp. coerceAtLeast(1.dp) keeps the width
    // positive in an area narrower than 35dp.
    val previewWidth = minOf((maxWidth - 35.dp).coerceAtLeast(1.dp), previewHeight * aspectRatio)
    // In-place video fullscreen gives the whole area to the player.
    if (fullscreen) {
        // The black box fills the whole area and ignores previewWidth, so the player is not held
        // to the capped preview size.
        Box(Modifier.fillMaxSize().background(InkBlack)) {
            // Passing true as the fullscreen flag makes the preview unmuted and turns its toggle
            // into the exit button.
            CloudMediaPreviewBox(mediaId, isVideo, media, playbackEnabled, play, true, busy, playerState, Modifier.fillMaxSize(), onAspectRatioChange, onPlayChange, onOpenVideo, onFullscreenChange)
        }
        // Returning here skips the column, so the description, details and file name are not
        // composed while fullscreen is on.
        return
    }
    // verticalScroll lets a long expanded description scroll below the preview instead of being
    // cut off by the area's height.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 12.dp, top = 7.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // The width is fixed and aspectRatio with matchHeightConstraintsFirst = false derives the
        // height from it. At 365dp wide and 16:9, that gives about 205dp. clip rounds the corners
        // of video frames as well as images.
        CloudMediaPreviewBox(
            mediaId, isVideo, media, playbackEnabled, play, false, busy, playerState,
            Modifier.align(Alignment.CenterHorizontally).width(previewWidth).aspectRatio(aspectRatio, false).clip(RoundedCornerShape(10.dp)),
            onAspectRatioChange, onPlayChange, onOpenVideo, onFullscreenChange,
        )
        // Spacer(Modifier.height(18.dp)) separates the preview from the description or file name
        // below it.
        Spacer(Modifier.height(18.dp))
        // Either a prompt or a summary is enough to show the creation description. Only when both
        // are blank does the file name take its place.
        if (prompt.isNotBlank() || generationSummary.isNotBlank()) {
            // A null spec gives an empty style, and the expanded state is read from the owner and
            // written back through onShowDetailsChange.
            CreationResultDescription(
                prompt = prompt,
                isVideo = isVideo,
                summary = generationSummary,
                expanded = showDetails,
                onExpandedChange = onShowDetailsChange,
                style = generationSpec?.style.orEmpty(),
                onEdit = onEdit,
            )
        } else {
            // A blank file name shows nothing at all, so the area below the preview stays empty.
            media.label("filename").takeIf { it.isNotBlank() }?.let { Text(it, color = PaperWhite, fontSize = 15.sp) }
        }
    }
}

/** The full-screen image dialog's body: the image alone with a back button. */
@Composable
internal fun CloudMediaDetailDialogContent(
    mediaId: String,
    isVideo: Boolean,
    prompt: String,
    isFavorite: Boolean,
    busy: Boolean,
    playerState: NativeVideoPlaybackState?,
    play: Boolean,
    fullscreen: Boolean,
    showDetails: Boolean,
    generationSummary: String,
    generationSpec: GenerationSpec?,
    aspectRatio: Float,
    embedInScreen: Boolean,
    onPlayChange: (Boolean) -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
    onShowDetailsChange: (Boolean) -> Unit,
    onFavorite: () -> Unit,
) {
    // The test tag marks this dialog page apart from the in-screen preview, which uses its own
    // tag.
    Box(Modifier.fillMaxSize().background(InkBlack).testTag("cloud-media-detail-fullscreen-page")) {
        // playing is true only when play and isVideo are both true, so an image is never asked to
        // play.
        ServerMediaPreview(
            mediaId = mediaId,
            video = isVideo,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            loadFullAsset = true,
            playing = play && isVideo,
            playback = playerState,
        )
        // Back only reports false through onFullscreenChange and leaves play unchanged, so closing
        // does not alter the play state.
        IconButton(onClick = { onFullscreenChange(false) }, modifier = Modifier.align(Alignment.TopStart)) {
            // The arrow uses the automirrored icon, so it points the right way in right-to-left
            // layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = PaperWhite)
        }
    }
}

/** The preview with its play button (videos not yet playing) and its full-screen toggle. */
@Composable
private fun CloudMediaPreviewBox(
    mediaId: String,
    isVideo: Boolean,
    media: JSONObject,
    playbackEnabled: Boolean,
    play: Boolean,
    fullscreen: Boolean,
    busy: Boolean,
    playerState: NativeVideoPlaybackState,
    modifier: Modifier,
    onAspectRatioChange: (Float) -> Unit,
    onPlayChange: (Boolean) -> Unit,
    onOpenVideo: (LocalAsset?) -> Unit,
    onFullscreenChange: (Boolean) -> Unit,
) {
    // Center alignment places the play button over the middle of the media, while the fullscreen
    // toggle aligns itself to the bottom end.
    Box(modifier.testTag("cloud-media-detail-preview"), contentAlignment = Alignment.Center) {
        // The sound plays only in fullscreen because muted is !fullscreen. Videos are guarded from
        // the page's gestures, and each measured ratio is reported through onAspectRatioChange.
        ServerMediaPreview(
            mediaId = mediaId,
            video = isVideo,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            privatePreview = usesLibraryPrivatePreview(media),
            playing = play,
            visible = playbackEnabled,
            playback = playerState,
            muted = !fullscreen,
            loop = true,
            protectFromPageGesture = isVideo,
            onAspectRatioChanged = onAspectRatioChange,
        )
        // The play button exists only for a video that is not playing. Once play turns true it
        // leaves the composition.
        if (isVideo && !play) {
            // The click starts the player directly, then reports true so the owner's flag follows.
            // The button is disabled while busy.
            IconButton(
                onClick = {
                    playerState.playWhenReady = true
                    onPlayChange(true)
                },
                enabled = !busy,
                modifier = Modifier.size(48.dp).testTag("cloud-media-detail-play"),
            ) { Icon(Icons.Filled.PlayArrow, "播放", tint = PaperWhite, modifier = Modifier.size(36.dp)) }
        }
        // The toggle flips the owner's fullscreen flag. When leaving fullscreen, it stops playback
        // before the flip.
        IconButton(
            onClick = {
                if (fullscreen) {
                    // Stopping the player on exit means the small preview comes back paused, with
                    // the play button shown again.
                    playerState.playWhenReady = false
                    onPlayChange(false)
                }
                onFullscreenChange(!fullscreen)
            },
            enabled = !busy,
            modifier = Modifier.align(Alignment.BottomEnd).size(44.dp).testTag("cloud-media-detail-fullscreen"),
        ) {
            // The icon and its spoken label both follow fullscreen, giving the exit icon with its
            // own label while fullscreen and the enter icon otherwise.
            Icon(if (fullscreen) Icons.Outlined.FullscreenExit else Icons.Outlined.Fullscreen, if (fullscreen) "退出全屏" else "全屏", tint = PaperWhite)
        }
    }
}
