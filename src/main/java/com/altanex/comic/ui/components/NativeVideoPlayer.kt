/*
 * Plays a local video with Android's VideoView (LifecycleVideoView) shown through AndroidView, and
 * the pieces around it: remembered playback state and aspect ratio, a still of the paused frame,
 * and the inline and fullscreen progress bars. NativeVideoPlayer builds the states that
 * NativeVideoPlayerBoxContent draws with, starts and pauses the view as the host asks, follows
 * the activity's lifecycle and polls the playing position. Several parameters carry a second name
 * because callers written at different times name the same thing differently.
 */
package com.altanex.comic.ui.components

import android.content.ContextWrapper
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.PaperWhite
import kotlinx.coroutines.delay

/** How often the playing position is read back from the view. */
private const val POSITION_POLL_MS = 250L

/** A local video's display ratio (width over height) once read, null before or when unreadable. */
@Composable
fun rememberNativeVideoAspectRatio(asset: LocalAsset): Float? {
    val context = LocalContext.current
    val ratio by produceState<Float?>(null, asset.uri) {
        value = loadNativeVideoAspectRatio(context, asset)
    }
    return ratio
}

/**
 * Playback state that survives recreation under cacheKey, keeping the position and whether play
 * was requested. muted is accepted for the callers' symmetry; sound is set on the player itself.
 */
@Composable
fun rememberNativeVideoPlaybackState(
    cacheKey: String,
    playWhenReady: Boolean = false,
    @Suppress("UNUSED_PARAMETER") muted: Boolean = false,
): NativeVideoPlaybackState = rememberSaveable(
    cacheKey,
    saver = Saver<NativeVideoPlaybackState, List<Any>>(
        save = { listOf(it.positionMs, it.playWhenReady) },
        restore = { NativeVideoPlaybackState(it[0] as Int, it[1] as Boolean) },
    ),
) { NativeVideoPlaybackState(0, playWhenReady) }

/**
 * Video player for a local asset.
 *
 * With an exit callback or fullscreen set it shows the custom fullscreen bar (tap the frame to
 * toggle it); otherwise showControls picks the platform MediaController, and without controls a
 * still of the paused frame covers the surface. autoplay requests play as soon as it turns on.
 * active pauses the view while false; the activity's pause does the same. rotated marks a
 * landscape presentation, which gets its own exit button. squareFrame draws the frame 1:1.
 * pauseOnTap lets a tap on a control-less player toggle play.
 *
 * Other names: playbackState, state and savedPlayback for playback; presentationActive for
 * active; useController and controls for showControls; fullscreenLaunchHint for rotated;
 * onFullscreenExit, onToggleFullscreen and onFullscreenRequest for onExitFullscreen.
 */
@Composable
fun NativeVideoPlayer(
    asset: LocalAsset,
    modifier: Modifier = Modifier,
    autoplay: Boolean = false,
    playback: NativeVideoPlaybackState? = null,
    active: Boolean = true,
    showControls: Boolean = true,
    muted: Boolean = false,
    looping: Boolean = false,
    fullscreen: Boolean = false,
    rotated: Boolean = false,
    onExitFullscreen: (() -> Unit)? = null,
    pauseOnTap: Boolean = false,
    squareFrame: Boolean = false,
    playbackState: NativeVideoPlaybackState? = null,
    state: NativeVideoPlaybackState? = null,
    savedPlayback: NativeVideoPlaybackState? = null,
    presentationActive: Boolean? = null,
    useController: Boolean? = null,
    controls: Boolean? = null,
    fullscreenLaunchHint: Boolean? = null,
    onFullscreenExit: (() -> Unit)? = null,
    onToggleFullscreen: (() -> Unit)? = null,
    onFullscreenRequest: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val ownPlayback = rememberNativeVideoPlaybackState(asset.uri)
    val player = playback ?: playbackState ?: state ?: savedPlayback ?: ownPlayback
    val hostActive = presentationActive ?: active
    val exit = onExitFullscreen ?: onFullscreenExit ?: onToggleFullscreen ?: onFullscreenRequest
    val fullscreenControls = fullscreen || exit != null
    val nativeControls = (controls ?: useController ?: showControls) && !fullscreenControls
    val landscapeControls = rotated || fullscreenLaunchHint == true

    val errorState = remember(asset.uri) { mutableStateOf(false) }
    val viewState = remember(asset.uri) { mutableStateOf<LifecycleVideoView?>(null) }
    val decoderReady = remember(asset.uri) { mutableStateOf(false) }
    val decodedRatio = remember(asset.uri) { mutableFloatStateOf(0f) }
    val controlsVisible = remember { mutableStateOf(true) }
    val latestLoop = rememberUpdatedState(looping)
    val latestMuted = rememberUpdatedState(muted)
    val latestActive = rememberUpdatedState(hostActive)
    val metadataRatio = rememberNativeVideoAspectRatio(asset)
    val displayedRatio = when {
        squareFrame -> 1f
        decodedRatio.floatValue > 0f -> decodedRatio.floatValue
        else -> metadataRatio ?: (16f / 9f)
    }

    // The lifecycle owner is the first context in the wrapper chain that is one.
    val lifecycleOwner = remember(context) {
        generateSequence(context) { (it as? ContextWrapper)?.baseContext }.firstOrNull(LifecycleOwnerFilter) as LifecycleOwner?
    }
    val resumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: true)
    }
    DisposableEffect(lifecycleOwner, player, viewState) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> resumed.value = true
                Lifecycle.Event.ON_PAUSE -> {
                    player.capturePosition()
                    viewState.value?.pauseForHost()
                    resumed.value = false
                }
                else -> Unit
            }
        }
        lifecycleOwner?.lifecycle?.addObserver(observer)
        NativeVideoPlayerDisposable(lifecycleOwner, observer, viewState, player)
    }

    // autoplay requests play when it turns on, and withdraws only the request it made itself.
    val autoplayRequested = remember { mutableStateOf(false) }
    LaunchedEffect(autoplay, player) {
        if (autoplay) {
            player.playWhenReady = true
            autoplayRequested.value = true
        } else if (autoplayRequested.value) {
            player.playWhenReady = false
            autoplayRequested.value = false
        }
    }
    // The view plays only while it is prepared, the host is active and resumed, and play is
    // requested; otherwise a playing view is paused at its current position.
    LaunchedEffect(viewState.value, decoderReady.value, hostActive, resumed.value, player.playWhenReady) {
        val view = viewState.value ?: return@LaunchedEffect
        if (decoderReady.value && hostActive && resumed.value && player.playWhenReady) {
            view.resumeForHost()
        } else if (view.isPlaying) {
            player.capturePosition()
            view.pauseForHost()
        }
    }
    LaunchedEffect(muted, decoderReady.value) {
        val volume = if (muted) 0f else 1f
        runCatching { viewState.value?.preparedDecoder?.setVolume(volume, volume) }
    }
    LaunchedEffect(viewState.value) {
        val view = viewState.value ?: return@LaunchedEffect
        while (true) {
            if (player.owns(view)) {
                player.capturePosition()
                player.isPlaying = view.isPlaying
            }
            delay(POSITION_POLL_MS)
        }
    }

    val content = NativeVideoPlayerBoxContent(
        contentScale = ContentScale.Fit,
        displayedRatio = displayedRatio,
        viewportControls = fullscreenControls && !landscapeControls,
        playback = player,
        onExitFullscreen = exit,
        errorState = errorState,
        asset = asset,
        fullscreenControls = fullscreenControls,
        nativeControls = nativeControls,
        latestLoop = latestLoop,
        latestMuted = latestMuted,
        seekToStart = true,
        latestActive = latestActive,
        landscapeControls = landscapeControls,
        viewState = viewState,
        decoderReady = decoderReady,
        decodedRatio = decodedRatio,
        resumed = resumed,
        controlsVisible = controlsVisible,
    )
    BoxWithConstraints(
        modifier.testTag("native-video-player"),
        contentAlignment = if (fullscreenControls && !landscapeControls) Alignment.TopCenter else Alignment.Center,
    ) {
        with(content) { invoke() }
        if (pauseOnTap && !fullscreenControls && !nativeControls) {
            Box(
                Modifier
                    .matchParentSize()
                    .clickable { player.playWhenReady = !player.playWhenReady },
            )
        }
    }
}

/**
 * A still of a local video at positionMs, decoded again whenever the position changes; until the
 * first frame is ready nothing is drawn. The frame that is replaced is recycled.
 */
@Composable
fun PausedVideoFrame(
    asset: LocalAsset,
    positionMs: Int,
    aspectRatio: Float,
    contentScale: ContentScale = ContentScale.Fit,
) {
    val context = LocalContext.current
    val frame = remember(asset.uri) { mutableStateOf<Bitmap?>(null) }
    val position = rememberUpdatedState(positionMs)
    LaunchedEffect(asset.uri, aspectRatio) {
        snapshotFlow { position.value }.collect(PausedVideoFrameCollector(context, asset, aspectRatio, frame))
    }
    val shown = frame.value
    DisposableEffect(shown) { PausedVideoFrameDisposable(shown) }
    if (shown != null && !shown.isRecycled) {
        Image(
            shown.asImageBitmap(),
            null,
            Modifier.fillMaxSize().testTag("native-video-paused-frame"),
            contentScale = contentScale,
        )
    }
}

/** Formats milliseconds as m:ss, e.g. 75000 as 1:15. */
private fun formatPlaybackTime(ms: Int): String {
    val seconds = ms.coerceAtLeast(0) / 1000
    return "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"
}

/** Thin track with the played part in cyan, under the invisible seeking slider. */
@Composable
private fun PlaybackTrack(playback: NativeVideoPlaybackState, modifier: Modifier) {
    val scrubbing = remember { mutableStateOf(false) }
    val scrubPosition = remember { mutableFloatStateOf(0f) }
    val shownPosition = if (scrubbing.value) scrubPosition.floatValue else playback.positionMs.toFloat()
    val fraction = (shownPosition / playback.durationMs.coerceAtLeast(1)).coerceIn(0f, 1f)
    Box(modifier.height(24.dp), contentAlignment = Alignment.CenterStart) {
        Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(50)).background(InkLine))
        Box(Modifier.fillMaxWidth(fraction).height(3.dp).clip(RoundedCornerShape(50)).background(Cyan))
        VideoProgressSlider(
            playback = playback,
            modifier = Modifier,
            ready = playback.prepared && playback.durationMs > 0,
            scrubbing = scrubbing,
            scrubPosition = scrubPosition,
            transparent = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent,
                disabledThumbColor = Color.Transparent,
                disabledActiveTrackColor = Color.Transparent,
                disabledInactiveTrackColor = Color.Transparent,
            ),
        )
    }
}

/** Seekable progress line for an inline player. */
@Composable
fun NativeInlineVideoProgress(playback: NativeVideoPlaybackState, modifier: Modifier = Modifier) {
    PlaybackTrack(playback, modifier.fillMaxWidth())
}

/**
 * Control bar of a fullscreen player: play/pause, elapsed and total time, a seekable track and,
 * when onExitFullscreen is given, an exit button.
 */
@Composable
fun NativeFullscreenPlaybackBar(
    state: NativeVideoPlaybackState,
    onTogglePlay: () -> Unit,
    onExitFullscreen: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Color.Black.copy(alpha = 0.45f))
            .padding(horizontal = 4.dp)
            .testTag("native-fullscreen-bar"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onTogglePlay, modifier = Modifier.testTag("native-video-toggle")) {
            Icon(
                if (state.playWhenReady) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                if (state.playWhenReady) "暂停" else "播放",
                tint = PaperWhite,
            )
        }
        Text(formatPlaybackTime(state.positionMs), color = PaperWhite, fontSize = 11.sp)
        PlaybackTrack(state, Modifier.weight(1f).padding(horizontal = 8.dp))
        Text(formatPlaybackTime(state.durationMs), color = PaperWhite, fontSize = 11.sp)
        if (onExitFullscreen != null) {
            IconButton(onClick = onExitFullscreen, modifier = Modifier.size(44.dp)) {
                Icon(Icons.Outlined.FullscreenExit, "退出全屏", tint = PaperWhite)
            }
        }
    }
}
