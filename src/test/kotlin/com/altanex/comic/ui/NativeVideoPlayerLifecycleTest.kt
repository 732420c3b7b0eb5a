/*
 * The rule NativeVideoPlayer carries over its host's lifecycle: a prepared video whose play was
 * requested plays while the activity is resumed, is held (not given up) while it is paused and
 * plays on when it resumes; a pause the user made is kept across the activity's pause and resume.
 */
package com.altanex.comic.ui

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.altanex.comic.R
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.ui.components.LifecycleVideoView
import com.altanex.comic.ui.components.NativeVideoPlaybackState
import com.altanex.comic.ui.components.NativeVideoPlayer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeVideoPlayerLifecycleTest {
    private fun View.videoViews(): List<LifecycleVideoView> = when (this) {
        is LifecycleVideoView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).videoViews() }
        else -> emptyList()
    }

    @Test
    fun activityPauseHoldsPlaybackButKeepsAUserPause() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val playback = NativeVideoPlaybackState(initialPlayWhenReady = true)
        val asset = LocalAsset(1, "android.resource://${activity.packageName}/${R.raw.virtual_video}", "示例视频", video = true)
        activity.setContent { NativeVideoPlayer(asset, playback = playback, showControls = false) }
        val screen = ScreenDriver(activity)
        screen.waitFor(100)
        val view = activity.window.decorView.videoViews().single()
        // The platform decoder has prepared the five-second video.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video"), ShadowMediaPlayer.MediaInfo(5_000, 0))
        val decoder = MediaPlayer().apply {
            setDataSource("video")
            prepare()
        }
        shadowOf(view).onPreparedListener.onPrepared(decoder)
        screen.waitFor(100)
        assertTrue(view.isPlaying)

        controller.pause()
        screen.waitFor(100)
        assertFalse(view.isPlaying)
        assertTrue(playback.playWhenReady)
        controller.resume()
        screen.waitFor(100)
        assertTrue(view.isPlaying)

        // The user pauses: the next pause and resume of the activity do not start it again.
        view.pause()
        screen.waitFor(100)
        assertFalse(playback.playWhenReady)
        controller.pause()
        controller.resume()
        screen.waitFor(100)
        assertFalse(view.isPlaying)
    }
}
