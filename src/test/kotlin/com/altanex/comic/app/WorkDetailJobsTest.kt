/*
 * Seeds one image work straight into LocalWorkspace, then drives MainActivity, against a backend
 * from AppSession.startBackend, from the library tab to that work's detail page. Each action is
 * checked on the workspace record as well as on screen. tapIcon and noDialog extend ScreenDriver
 * to reach a delete icon found by content description and to wait out dialog layers. A last test
 * calls generationSummary directly.
 */
package com.altanex.comic.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.ui.screens.generationSummary
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 4.2, 4.3 and 6.3 for a local work: its detail page from the library, favourite, fullscreen, publish and delete. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WorkDetailJobsTest {
    private lateinit var backend: BackendStandIn

    @After
    fun stop() {
        if (::backend.isInitialized) backend.stop()
    }

    /** Taps the icon read out as [description] (the header's delete circle, whose label lies under the page). */
    private fun ScreenDriver.tapIcon(description: String) {
        // The label is matched by containment on the first node carrying it. The press and release
        // go to the centre of its bounds with a frame after each, instead of through tap.
        val bounds = nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(description) == true }.boundsInWindow
        val centre = Offset((bounds.left + bounds.right) / 2, (bounds.top + bounds.bottom) / 2)
        scene.sendPointerEvent(PointerEventType.Press, centre)
        frame()
        scene.sendPointerEvent(PointerEventType.Release, centre)
        frame()
    }

    /** True once every dialog layer has left the scene (a closed dialog's layer goes a few frames later). */
    private fun ScreenDriver.noDialog(): Boolean = scene.semanticsOwners.size == 1

    @Test
    fun libraryWorkOpensItsDetailAndFavouriteAndDeleteChangeTheWorkspace() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        AppSession.signIn(backend)
        val workspace = LocalWorkspace.get(AppSession.app)
        val id = workspace.addMedia("file:///sdcard/Pictures/harbour.png", video = false, title = "港口黄昏").id
        // Re-reads the record on every call, so assertions see the workspace's current state
        // rather than a snapshot.
        fun asset() = workspace.assets.first { it.id == id }
        val screen = AppSession.launch().screen

        screen.tap("main-tab-library")
        assertTrue(screen.until { screen.hasTag("library-asset-$id") })
        screen.tap("library-asset-$id")
        assertTrue(screen.until { screen.hasTag("work-detail-$id") && screen.hasText("港口黄昏") })

        screen.tap("收藏")
        assertTrue(screen.until { asset().favorite })
        assertTrue(screen.until { screen.hasText("取消收藏") })

        screen.tap("library-media-fullscreen")
        assertTrue(screen.until { screen.hasTag("work-fullscreen-window") })
        screen.tap("退出全屏")
        // Leaving fullscreen is confirmed by noDialog rather than by a tag.
        assertTrue(screen.until { screen.noDialog() })

        screen.tap("发布作品")
        assertTrue(screen.until { screen.hasText("公开发布") && screen.hasText("港口黄昏") })
        screen.back()
        assertTrue(screen.until { screen.hasTag("work-detail-$id") })

        // Cancel keeps the work; confirming deletes it and leaves the page.
        screen.tapIcon("删除作品")
        assertTrue(screen.until { "取消" in screen.texts() })
        screen.tap("取消")
        assertTrue(screen.until { screen.noDialog() })
        assertTrue(!asset().deleted)
        screen.tapIcon("删除作品")
        assertTrue(screen.until { "删除" in screen.texts() })
        screen.tap("删除")
        // A deleted work may stay in assets with deleted set, so the check accepts either removal
        // or the flag.
        assertTrue(screen.until { workspace.assets.none { it.id == id && !it.deleted } })
        assertTrue(screen.until { screen.hasTag("library-page") && !screen.hasTag("work-detail-$id") })
    }

    @Test
    fun generationSummaryNamesTheModelAndSkipsBlankParts() {
        // The empty quality is left out and the mode is not named. Provider and model join as p:m
        // to find the display name 画师, followed by the ratio and then the count as 4张, separated
        // by 、.
        val image = """{"mode":"TEXT_IMAGE","provider":"p","model":"m","quality":"","ratio":"1:1","count":4}"""
        assertEquals("画师、1:1、4张", generationSummary(image, mapOf("p:m" to "画师")))
        // The names map is optional; input that is not JSON yields an empty string.
        assertEquals("", generationSummary("not json"))
    }
}
