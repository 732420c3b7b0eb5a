/*
 * Shows one server media item by id: its authorised preview picture from ServerPreviewCache, or
 * for a video that should play, the downloaded file in a NativeVideoPlayer. The picture is
 * reloaded when the id, kind or session changes, and the downloaded video is deleted when the
 * preview leaves composition. Callers written at different times name the same inputs
 * differently, so most parameters have a second name (listed in the KDoc).
 */
package com.altanex.comic.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerPreviewCache
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.components.NativeVideoPlayer
import com.altanex.comic.ui.components.rememberNativeVideoAspectRatio
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.PaperWhite
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Preview of server media [mediaId] (a 1–36 character id); [video] says it is a video.
 *
 * The picture is the cache's 400-pixel preview, or with [loadFullAsset] (or [fillLocalPreview]) a
 * one-off image of up to 2048 pixels. [privatePreview] asks for the private preview path. While
 * [playing] and [visible], a video is downloaded and played (muted by default, with [showControls]
 * and [loop]) through [playback]; [onAssetLoaded] receives the playable local file, and null when
 * it goes away. [onAspectRatioChanged] receives the picture's width over height, and the video's
 * once known. [fallback] is drawn when the picture cannot be loaded. [contentModifier] applies to
 * the picture or player inside the box; [protectFromPageGesture] keeps horizontal drags on the
 * preview from reaching a pager behind it; [durationLabel] shows the playing video's length.
 *
 * Other names: assetId, path and id for mediaId; isVideo and wideSurface for video; fit for
 * contentScale; active and autoplay for playing; videoPlaybackState for playback; videoMuted for
 * muted; onPlayableAssetChanged for onAssetLoaded; onRatioChanged, onAspectRatioChange and
 * onThumbnailAspectRatioChanged for onAspectRatioChanged; privateAnchorToken, privateMedia,
 * privateCloudAccess, thumbnailEndpoint and privateAsset for privatePreview. useThumbnailOnly
 * means privatePreview and never playing. dimRgbOnly, mediaAuthToken and mediaBaseUrl are
 * accepted and unused: nothing is dimmed here, and the session supplies origin and credentials.
 */
@Composable
fun ServerMediaPreview(
    mediaId: String = "",
    video: Boolean = false,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    privatePreview: Boolean = false,
    playing: Boolean = false,
    visible: Boolean = true,
    playback: NativeVideoPlaybackState? = null,
    muted: Boolean = true,
    loop: Boolean = false,
    showControls: Boolean = true,
    loadFullAsset: Boolean = false,
    durationLabel: Boolean = false,
    protectFromPageGesture: Boolean = false,
    contentModifier: Modifier = Modifier,
    fallback: (@Composable () -> Unit)? = null,
    onAssetLoaded: ((LocalAsset?) -> Unit)? = null,
    onAspectRatioChanged: ((Float) -> Unit)? = null,
    assetId: String? = null,
    path: String? = null,
    id: String? = null,
    isVideo: Boolean? = null,
    wideSurface: Boolean? = null,
    fit: ContentScale? = null,
    active: Boolean? = null,
    autoplay: Boolean? = null,
    videoPlaybackState: NativeVideoPlaybackState? = null,
    videoMuted: Boolean? = null,
    onPlayableAssetChanged: ((LocalAsset?) -> Unit)? = null,
    onRatioChanged: ((Float) -> Unit)? = null,
    onAspectRatioChange: ((Float) -> Unit)? = null,
    onThumbnailAspectRatioChanged: ((Float) -> Unit)? = null,
    privateAnchorToken: Boolean = false,
    privateMedia: Boolean = false,
    privateCloudAccess: Boolean = false,
    thumbnailEndpoint: Boolean = false,
    privateAsset: Boolean = false,
    useThumbnailOnly: Boolean = false,
    fillLocalPreview: Boolean = false,
    @Suppress("UNUSED_PARAMETER") dimRgbOnly: Boolean = false,
    @Suppress("UNUSED_PARAMETER") mediaAuthToken: String? = null,
    @Suppress("UNUSED_PARAMETER") mediaBaseUrl: String? = null,
) {
    val context = LocalContext.current
    val server = remember(context) { ServerSession.get(context) }
    val mediaKey = assetId ?: path ?: id ?: mediaId
    val isVideoMedia = isVideo ?: wideSurface ?: video
    val scale = fit ?: contentScale
    val usePrivate = privatePreview || privateAnchorToken || privateMedia || privateCloudAccess ||
        thumbnailEndpoint || privateAsset || useThumbnailOnly
    val full = (loadFullAsset || fillLocalPreview) && !isVideoMedia
    val play = isVideoMedia && !useThumbnailOnly && visible && (playing || active == true || autoplay == true)
    val player = playback ?: videoPlaybackState
    val silent = videoMuted ?: muted
    val assetCallbacks = rememberUpdatedState(listOfNotNull(onAssetLoaded, onPlayableAssetChanged))
    val ratioCallbacks = rememberUpdatedState(
        listOfNotNull(onAspectRatioChanged, onRatioChanged, onAspectRatioChange, onThumbnailAspectRatioChanged),
    )

    var bitmap by remember(mediaKey, isVideoMedia, usePrivate, full) {
        mutableStateOf(if (full) null else ServerPreviewCache.peek(server, mediaKey, isVideoMedia, usePrivate))
    }
    var failed by remember(mediaKey, isVideoMedia, usePrivate, full) { mutableStateOf(false) }
    LaunchedEffect(mediaKey, isVideoMedia, usePrivate, full, server.readCacheEpoch) {
        try {
            val loaded = if (full) {
                ServerPreviewCache.fullImage(context, server, mediaKey, usePrivate)
            } else {
                ServerPreviewCache.load(context, server, mediaKey, isVideoMedia, usePrivate)
            }
            bitmap = loaded
            failed = false
            if (loaded.height > 0) ratioCallbacks.value.forEach { it(loaded.width.toFloat() / loaded.height) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            failed = bitmap == null
        }
    }

    // The playable file is fetched once playback is wanted and kept until the preview leaves.
    var videoAsset by remember(mediaKey, usePrivate) { mutableStateOf<LocalAsset?>(null) }
    LaunchedEffect(mediaKey, usePrivate, play) {
        if (!play || videoAsset != null) return@LaunchedEffect
        try {
            val uri = server.downloadPreviewResult(context, mediaKey, true, server.previewIdentity(), usePrivate)
            videoAsset = LocalAsset(-1, uri, "云端视频", video = true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            failed = bitmap == null
        }
    }
    LaunchedEffect(videoAsset) { assetCallbacks.value.forEach { it(videoAsset) } }
    DisposableEffect(mediaKey, usePrivate) {
        onDispose {
            videoAsset?.uri?.takeIf { it.startsWith("file:") }?.let { File(Uri.parse(it).path ?: "").delete() }
            assetCallbacks.value.forEach { it(null) }
        }
    }
    val shownVideo = videoAsset?.takeIf { play }
    val videoRatio = shownVideo?.let { rememberNativeVideoAspectRatio(it) }
    LaunchedEffect(videoRatio) { videoRatio?.let { ratio -> ratioCallbacks.value.forEach { it(ratio) } } }

    Box(
        modifier
            .background(InkSurface)
            .then(
                if (protectFromPageGesture) {
                    Modifier.pointerInput(Unit) { detectHorizontalDragGestures { change, _ -> change.consume() } }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        val picture: Bitmap? = bitmap
        if (shownVideo != null) {
            NativeVideoPlayer(
                shownVideo,
                Modifier.fillMaxSize().then(contentModifier),
                autoplay = true,
                playback = player,
                showControls = showControls,
                muted = silent,
                looping = loop,
            )
            if (durationLabel && player != null && player.durationMs > 0) {
                val seconds = player.durationMs / 1000
                Text(
                    "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",
                    Modifier.align(Alignment.BottomEnd).padding(8.dp).background(Color.Black.copy(alpha = 0.5f)).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = PaperWhite,
                    fontSize = 11.sp,
                )
            }
        } else if (picture != null && !picture.isRecycled) {
            Image(picture.asImageBitmap(), null, Modifier.fillMaxSize().then(contentModifier), contentScale = scale)
            if (play) CreationLoadingIndicator()
        } else if (failed) {
            fallback?.invoke()
        } else if (play) {
            CreationLoadingIndicator()
        }
    }
}
