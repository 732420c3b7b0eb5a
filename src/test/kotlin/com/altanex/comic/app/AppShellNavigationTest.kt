/*
 * Robolectric test of the main shell. A signed-in launch lands on the MAIN route with the home tab
 * selected. Each tab is then selected in turn, a creation mode opens without the tab bar, and back
 * returns to the tab creation was opened from.
 */
package com.altanex.comic.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.backend.BackendStandIn
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1.2 / app shell: a restored account opens MAIN, every tab is reachable and back returns. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppShellNavigationTest {
    private lateinit var backend: BackendStandIn

    @After
    fun stop() = backend.stop()

    /**
     * Returns the test tag of the first node whose tag starts with main-tab- and whose Selected
     * property is true, or null if none is selected.
     */
    private fun ScreenDriver.selectedTab(): String? = nodes().firstOrNull { node ->
        val tag = node.config.getOrNull(SemanticsProperties.TestTag).orEmpty()
        tag.startsWith("main-tab-") && node.config.getOrNull(SemanticsProperties.Selected) == true
    }?.config?.getOrNull(SemanticsProperties.TestTag)

    @Test
    fun signedInAccountReachesEveryMainTabAndBackLeavesCreation() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        AppSession.signIn(backend)
        val screen = AppSession.launch().screen

        assertTrue(screen.waitUntil { screen.hasTag("account-route-MAIN") })
        assertEquals("main-tab-home", screen.selectedTab())
        // The loop ends on home, and each step checks that the MAIN route stays shown.
        for (tab in listOf("community", "library", "profile", "home")) {
            screen.tap("main-tab-$tab")
            screen.waitFor(200)
            assertEquals("main-tab-$tab", screen.selectedTab())
            assertTrue(screen.hasTag("account-route-MAIN"))
        }

        // The create item opens the mode sheet; picking a mode opens the create tab without the bar.
        screen.tap("main-tab-library")
        screen.tap("main-tab-create")
        screen.waitFor(300)
        assertTrue(screen.hasText("创作生成"))
        // Waits until the confirming text disappears before picking a mode.
        assertTrue(screen.waitUntil { !screen.hasText("正在确认") })
        screen.tap("creation-entry-TEXT_IMAGE")
        screen.waitFor(300)
        // The home tab's tag is gone, which shows the bar is hidden while creating.
        assertFalse(screen.hasTag("main-tab-home"))

        // Back leaves creation for the tab it was opened from.
        screen.back()
        screen.waitFor(300)
        assertEquals("main-tab-library", screen.selectedTab())
    }
}
