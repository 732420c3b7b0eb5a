/*
 * Shows a native Android video surface sized to the available space and the displayed aspect
 * ratio, with paused-frame and control overlays on top. The caller creates the Compose state and
 * passes it in, and invoke reads it on every composition. Inside AndroidView a LifecycleVideoView
 * is built and attached to the shared playback object. Its MediaPlayer listeners then write back
 * into playback, decoderReady, decodedRatio, errorState and viewState. Most listeners change
 * playback fields only while playback.owns(view) is true, so an older view does not write into the
 * state of the view that replaced it.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.net.Uri
import android.widget.MediaController
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.inkElevated
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * All constructor values are shared with the caller, which owns the mutable states and State
 * holders; this class only reads or writes them during composition and in view callbacks.
 */
internal class NativeVideoPlayerBoxContent(
    private val contentScale: ContentScale,
    private val displayedRatio: Float,
    private val viewportControls: Boolean,
    private val playback: NativeVideoPlaybackState,
    private val onExitFullscreen: (() -> Unit)?,
    private val errorState: MutableState<Boolean>,
    private val asset: LocalAsset,
    private val fullscreenControls: Boolean,
    private val nativeControls: Boolean,
    private val latestLoop: State<Boolean>,
    private val latestMuted: State<Boolean>,
    private val seekToStart: Boolean,
    private val latestActive: State<Boolean>,
    private val landscapeControls: Boolean,
    private val viewState: MutableState<LifecycleVideoView?>,
    private val decoderReady: MutableState<Boolean>,
    private val decodedRatio: MutableFloatState,
    private val resumed: MutableState<Boolean>,
    private val controlsVisible: MutableState<Boolean>
) {
    /**
     * Must run inside a BoxWithConstraints, because the frame size is computed from its maxWidth
     * and maxHeight.
     */
    @Composable
    fun BoxWithConstraintsScope.invoke() {
        val latestAsset = asset
        // Once any error listener sets errorState, only the message is shown and no video view is
        // composed.
        if (errorState.value) {
            Text("视频无法播放，请重新选择素材", color = coral)
            return
        }
        // Crop fills the box and lets the frame overflow, while other scales fit it inside. For
        // example, with 400x300dp and a ratio of 16/9, the height-based width is about 533dp, so
        // Crop gives 533x300dp and Fit gives 400x225dp.
        val frameWidth = if (contentScale == ContentScale.Crop) maxOf(maxWidth, maxHeight * displayedRatio) else minOf(
            maxWidth,
            maxHeight * displayedRatio
        )
        val frameHeight = frameWidth / displayedRatio
        // With viewportControls in the Fit case, the frame is pushed down by half the leftover
        // height, capped at 116dp and never negative. In the 400x225dp example that is 37.5dp.
        Box(
            modifier = (if (contentScale == ContentScale.Crop) Modifier.requiredSize(frameWidth, frameHeight) else Modifier
                .size(frameWidth, frameHeight)
                .let { if (viewportControls) it.offset(y = minOf(116.dp, ((maxHeight - frameHeight) / 2f).coerceAtLeast(0.dp))) else it })
                .background(Color.Black)
                .testTag("native-video-frame")
        ) {
            // The factory lambda is rebuilt only when one of these keys changes. The other
            // captured states are read through their current value when the callbacks fire.
            val factory = remember(
                playback,
                latestAsset,
                fullscreenControls,
                nativeControls,
                latestLoop,
                latestMuted,
                seekToStart,
                latestActive
            ) {
                { context: Context ->
                    LifecycleVideoView(context).also { view ->
                        viewState.value = view
                        // Attaching first makes playback.owns(view) true for this view, which
                        // every listener below relies on.
                        playback.attach(view)
                        view.tag = "native-video-surface:${latestAsset.id}"
                        view.contentDescription = "\u89C6\u9891\u753B\u9762"
                        view.onUserPlay = { playback.playWhenReady = true }
                        view.onUserPause = { playback.playWhenReady = false }
                        // decoderReady is always cleared, but the playback flags are reset only if
                        // this view still owns playback.
                        view.onSurfaceLost = {
                            decoderReady.value = false
                            if (playback.owns(view)) {
                                playback.prepared = false
                                playback.isPlaying = false
                                playback.firstFrameRendered = false
                            }
                        }
                        // The platform MediaController is used only when native controls are
                        // requested and the custom fullscreen bar is not used.
                        if (!fullscreenControls && nativeControls) {
                            val controller = MediaController(context)
                            controller.setAnchorView(view)
                            view.setMediaController(controller)
                        }
                        // Returning true marks the error as handled.
                        view.setOnErrorListener { _, _, _ ->
                            errorState.value = true
                            if (playback.owns(view)) {
                                playback.failed = true
                                playback.isPlaying = false
                                playback.prepared = false
                            }
                            true
                        }
                        // Returning false leaves the info event unhandled, so any other handling
                        // of it still applies.
                        view.setOnInfoListener { mediaPlayer, what, _ ->
                            // 3 = MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
                            if (what == 3 && playback.owns(view) && view.preparedDecoder == mediaPlayer) {
                                playback.firstFrameRendered = true
                            }
                            false
                        }
                        // Playback position goes back to zero, and only for the decoder this view
                        // prepared, so a stale player cannot reset the state.
                        view.setOnCompletionListener { mediaPlayer ->
                            if (playback.owns(view) && view.preparedDecoder == mediaPlayer) {
                                playback.playWhenReady = false
                                playback.isPlaying = false
                                playback.positionMs = 0
                            }
                        }
                        view.setOnPreparedListener { mediaPlayer ->
                            if (!playback.owns(view)) return@setOnPreparedListener
                            // preparedDecoder records which MediaPlayer is current; the info and
                            // completion listeners compare against it.
                            view.preparedDecoder = mediaPlayer
                            mediaPlayer.isLooping = latestLoop.value
                            val volume = if (latestMuted.value) 0f else 1f
                            mediaPlayer.setVolume(volume, volume)
                            decoderReady.value = true
                            playback.prepared = true
                            // A negative duration is stored as zero.
                            playback.durationMs = view.duration.coerceAtLeast(0)
                            // The decoded ratio is updated only for positive dimensions, so a
                            // video without size information keeps the previous ratio.
                            if (mediaPlayer.videoWidth > 0 && mediaPlayer.videoHeight > 0) {
                                decodedRatio.floatValue = mediaPlayer.videoWidth.toFloat() / mediaPlayer.videoHeight
                            }
                            // A saved position is restored, clamped to between 1 and the duration.
                            // For example, 5000ms with a 3000ms duration seeks to 3000ms; an
                            // unknown negative duration seeks to 1ms. With no saved position,
                            // seekToStart seeks to 1ms.
                            val target = playback.positionMs
                            when {
                                target > 0 -> view.seekTo(target.coerceIn(1, view.duration.coerceAtLeast(1)))
                                seekToStart -> view.seekTo(1)
                            }
                            // Playback resumes only if the host is still active and playback was
                            // requested when preparation finished.
                            if (latestActive.value && playback.playWhenReady) view.resumeForHost()
                        }
                        // The URI is set last, after every listener is in place, so preparation
                        // callbacks are not missed.
                        view.setVideoURI(Uri.parse(latestAsset.uri))
                    }
                }
            }

            AndroidView(
                factory = factory,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("native-video-surface")
            )
            // Without any controls, a still of the paused position is laid over the surface, but
            // only after the decoder was prepared, the host resumed and the position is past zero.
            if (!fullscreenControls && !nativeControls && !playback.playWhenReady && playback.prepared && resumed.value && playback.positionMs > 0) {
                PausedVideoFrame(
                    asset = latestAsset,
                    positionMs = playback.positionMs,
                    aspectRatio = displayedRatio,
                    contentScale = contentScale
                )
            }
            if (fullscreenControls) {
                // In fullscreen mode the still is shown whenever playback is not requested and the
                // host is resumed, even at position zero.
                if (!playback.playWhenReady && resumed.value) {
                    PausedVideoFrame(
                        asset = latestAsset,
                        positionMs = playback.positionMs,
                        aspectRatio = displayedRatio
                    )
                }
                // This transparent layer covers the frame and toggles control visibility on each
                // tap.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .clickable {
                            controlsVisible.value = !controlsVisible.value
                        }
                )
                // This bar sits inside the frame. In landscape the exit action is dropped from it,
                // because a separate button handles exit, and the bar is raised 52dp to leave room
                // for that button.
                if (controlsVisible.value && !viewportControls) {
                    NativeFullscreenPlaybackBar(
                        state = playback,
                        onTogglePlay = {
                            viewState.value?.let { view ->
                                if (view.isPlaying) view.pause() else view.start()
                            }
                        },
                        onExitFullscreen = onExitFullscreen.takeUnless { landscapeControls },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = if (landscapeControls) 52.dp else 4.dp)
                    )
                }
                if (landscapeControls && onExitFullscreen != null) {
                    TextButton(
                        onClick = onExitFullscreen,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(6.dp)
                            .background(inkElevated.copy(alpha = 0.65f), RoundedCornerShape(30.dp))
                    ) {
                        Text("退出全屏")
                    }
                }
            }
        }
        // With viewportControls the bar is drawn outside the frame box and aligned to the bottom
        // of the whole constraint area, with the exit action always passed through.
        if (viewportControls && controlsVisible.value) {
            NativeFullscreenPlaybackBar(
                state = playback,
                onTogglePlay = {
                    viewState.value?.let { if (it.isPlaying) it.pause() else it.start() }
                },
                onExitFullscreen = onExitFullscreen,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 4.dp)
            )
        }
    }
}
