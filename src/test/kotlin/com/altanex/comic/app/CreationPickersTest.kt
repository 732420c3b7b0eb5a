package com.altanex.comic.app

import com.altanex.backend.BackendStandIn
import com.altanex.comic.testing.AppSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 5.2 (model picker) through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CreationPickersTest {
    private lateinit var backend: BackendStandIn

    @After
    fun stop() = backend.stop()

    @Test
    fun modelChosenInThePickerIsTheOneSubmitted() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        val profileId = AppSession.signIn(backend).getString("id")
        val screen = AppSession.launch().screen
        assertTrue(screen.waitUntil { screen.hasTag("account-route-MAIN") })
        screen.tap("main-tab-library")
        screen.waitFor(1500)
        screen.tap("main-tab-create")
        assertTrue(screen.waitUntil { screen.hasTag("creation-entry-sheet") } && screen.waitUntil { !screen.hasText("正在确认") })
        screen.waitFor(800)
        screen.tap("creation-entry-TEXT_IMAGE")
        assertTrue(screen.waitUntil { screen.hasTag("creation-prompt") })
        // The default model is preselected; the picker offers the other one and marks the choice.
        screen.tap("creation-model")
        assertTrue(screen.waitUntil { screen.hasTag("creation-model-SEEDREAM-seedream-3-0") })
        screen.tap("creation-model-SEEDREAM-seedream-3-0")
        assertTrue(screen.waitUntil { !screen.hasTag("creation-model-SEEDREAM-seedream-3-0") })
        assertTrue(screen.shows("图片3.0"))
        screen.waitFor(800)
        screen.type("creation-prompt", "海边的灯塔")
        screen.tap("creation-generate")
        assertTrue(screen.shows("提交生成"))
        screen.tickCheckbox()
        screen.tap("提交生成")
        screen.waitUntil { screen.hasText("本次所需算力已与结算报价一致") || screen.hasText("生成结果") }
        if (screen.hasText("本次所需算力已与结算报价一致")) {
            screen.tickCheckbox()
            screen.tap("提交生成")
        }
        assertTrue(screen.shows("生成结果"))
        val task = synchronized(backend.store) { backend.store.tasks.values.single { it.accountId == profileId } }
        assertEquals("seedream-3-0", task.request["model"].toString().trim('"'))
    }
}
