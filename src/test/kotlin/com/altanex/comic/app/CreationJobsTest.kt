package com.altanex.comic.app

import android.os.Looper
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import com.altanex.backend.BackendStandIn
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Jobs 5.1 to 5.8: creation, cloud submission, progress, history and templates through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    private fun signedIn(): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return AppSession.launch().screen
    }

    private fun ScreenDriver.shows(text: String, timeoutMs: Long = 10_000): Boolean =
        waitUntil(timeoutMs) { hasText(text) }.also { found -> if (!found) println("Screen texts: ${texts()}") }

    private fun ScreenDriver.seesTag(tag: String): Boolean =
        waitUntil { hasTag(tag) }.also { found -> if (!found) println("Screen texts: ${texts()}") }

    /** Taps the (single) unticked checkbox on screen: the submit dialog's ones carry no text of their own. */
    private fun ScreenDriver.tickCheckbox() {
        val box = nodes().last { it.config.getOrNull(SemanticsProperties.ToggleableState) == ToggleableState.Off }
        val center = box.boundsInWindow.center
        scene.sendPointerEvent(PointerEventType.Press, center)
        frame()
        scene.sendPointerEvent(PointerEventType.Release, center)
        waitFor(100)
    }

    /** Moves the main Looper clock past the progress screen's 15 s polling delay. */
    private fun skipPollInterval() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
    }

    private fun myTasks() = synchronized(backend.store) { backend.store.tasks.values.filter { it.accountId == profileId } }

    /** Opens text-to-image creation, types [prompt], submits, authorises and confirms the quote. */
    private fun ScreenDriver.submitTextImage(prompt: String) {
        assertTrue(seesTag("account-route-MAIN"))
        // The create item opens the mode sheet (from the assets tab, as home's feed can still be settling).
        tap("main-tab-library")
        waitFor(1500)
        tap("main-tab-create")
        assertTrue(seesTag("creation-entry-TEXT_IMAGE"))
        assertTrue(waitUntil { !hasText("正在确认") })
        // Let the sheet finish sliding in before picking a mode.
        waitFor(800)
        tap("creation-entry-TEXT_IMAGE")
        assertTrue(seesTag("creation-prompt"))
        type("creation-prompt", prompt)
        tap("creation-generate")
        assertTrue(shows("我已有原图授权"))
        tickCheckbox()
        tap("提交生成")
        // The quote may differ from the on-screen estimate: confirm it, then submit again.
        waitUntil { hasText("本次所需算力已与结算报价一致") || hasText("生成结果") }
        if (hasText("本次所需算力已与结算报价一致")) {
            tickCheckbox()
            tap("提交生成")
        }
        assertTrue(shows("生成结果"))
    }

    @Test
    fun submitFromCreateScreenAndTrackUntilDone() {
        val screen = signedIn()
        screen.submitTextImage("雨夜的霓虹街道")
        // The progress screen polls every 15 s until the stand-in finishes the task.
        assertTrue(screen.shows("生成 / 核对 / 转存中"))
        skipPollInterval()
        assertTrue(screen.shows("已完成"))
        val task = myTasks().single()
        assertEquals("SUCCEEDED", task.state)
        assertEquals("雨夜的霓虹街道", task.request["prompt"].toString().trim('"'))
    }
}
