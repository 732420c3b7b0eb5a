/*
 * Wraps VideoView with a separate hold on the prepared MediaPlayer, so seeks can go straight to
 * the closest frame. seekInProgress tracks whether a seek is still running. When the surface is
 * destroyed, the decoder is dropped and the host is told.
 */
package com.altanex.comic.ui.components

import android.content.Context
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.widget.VideoView

/** VideoView that reports user play/pause, while the host can resume or pause it without those callbacks. */
class LifecycleVideoView(context: Context) : VideoView(context) {
    var onUserPlay: (() -> Unit)? = null
    var onUserPause: (() -> Unit)? = null

    var preparedDecoder: MediaPlayer? = null
        set(value) {
            field = value
            // Clearing the decoder also clears the flag, because no completion callback will come.
            if (value == null) seekInProgress = false
            // The identity check stops a completion from an old decoder clearing the flag for a
            // newer one.
            value?.setOnSeekCompleteListener { decoder ->
                if (preparedDecoder === decoder) seekInProgress = false
            }
        }
    var seekInProgress = false
        private set

    var onSurfaceLost: (() -> Unit)? = null

    init {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = Unit
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // The decoder is dropped before onSurfaceLost runs, so the host sees a state
                // without it.
                preparedDecoder = null
                onSurfaceLost?.invoke()
            }
        })
    }

    override fun start() {
        onUserPlay?.invoke()
        super.start()
    }

    override fun pause() {
        onUserPause?.invoke()
        super.pause()
    }

    override fun seekTo(milliseconds: Int) {
        // The flag is set before either seek path runs.
        seekInProgress = true
        val decoder = preparedDecoder
        if (decoder == null) super.seekTo(milliseconds)
        else try {
            // With a prepared decoder, seek it directly to the closest frame.
            decoder.seekTo(milliseconds.toLong(), MediaPlayer.SEEK_CLOSEST)
        } catch (e: IllegalStateException) {
            // The decoder is no longer usable; drop it and fall back to the VideoView seek.
            preparedDecoder = null
            super.seekTo(milliseconds)
        }
    }

    fun resumeForHost() {
        // This calls the VideoView start directly and skips the overridden start, so onUserPlay
        // does not fire.
        super.start()
    }

    fun pauseForHost() {
        super.pause()
    }
}
