/*
 * Shared pieces for tests that talk to the backend stand-in: start one and point the app's
 * ServerSession at it, start the app's sessions afresh as a new process would, play WeChat's
 * return into the app (the stand-in WeChat starts WXEntryActivity, which Robolectric only records),
 * and work the SMS puzzle's slider through its accessibility actions.
 */
package com.altanex.comic.testing

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.comic.data.ServerSession
import com.altanex.comic.wxapi.WXEntryActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

object TestBackend {
    /** A started stand-in with the app's backend address set to it. */
    fun start(): BackendStandIn {
        val backend = BackendStandIn().start()
        ServerSession.get(RuntimeEnvironment.getApplication()).setBaseUrl(backend.url)
        return backend
    }

    /** Drops the app's ServerSession, so the next get() reads the saved state like a new process. */
    fun newProcess() {
        val field = ServerSession::class.java.getDeclaredField("instance")
        field.isAccessible = true
        field.set(null, null)
    }

    /**
     * Delivers the answer the stand-in WeChat sent to WXEntryActivity, as Android would start
     * that activity; false when WeChat has not answered.
     */
    fun deliverWeChatAnswer(): Boolean {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = application.nextStartedActivity
        while (intent != null && intent.component?.className != WXEntryActivity::class.java.name) {
            intent = application.nextStartedActivity
        }
        if (intent == null) return false
        Robolectric.buildActivity(WXEntryActivity::class.java, intent).create()
        return true
    }
}

/** Moves the puzzle slider to [fraction] of its travel and confirms that position. */
fun ScreenDriver.solvePuzzle(fraction: Float) {
    val slider = nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == "server-puzzle-slider" }
    slider.config[SemanticsActions.SetProgress].action?.invoke(fraction)
    frame()
    val confirm = nodes().last { it.config.getOrNull(SemanticsProperties.TestTag) == "server-puzzle-slider" }
        .config[SemanticsActions.CustomActions].first { it.label == "确认拼图位置" }
    confirm.action()
    frame()
}

/**
 * Like [ScreenDriver.waitUntil], but collects garbage every 20 frames: each rendered frame holds
 * native image memory that is only freed when its Java object is collected.
 */
fun ScreenDriver.settle(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    var frames = 0
    while (System.currentTimeMillis() < deadline) {
        frame()
        if (condition()) return true
        if (++frames % 20 == 0) System.gc()
        Thread.sleep(10)
    }
    return false
}

/** Lets [seconds] of main-Looper time pass, rendering one frame a second. */
fun ScreenDriver.passSeconds(seconds: Int) {
    repeat(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000 - ScreenDriver.FRAME_MS))
        frame()
        if (it % 20 == 19) System.gc()
    }
}
