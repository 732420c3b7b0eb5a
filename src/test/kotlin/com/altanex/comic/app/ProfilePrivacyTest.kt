/*
 * Checks that the two privacy switches in the profile editor write publicProfile and allowRemix
 * into the account's stored privacy map. It launches MainActivity against a fresh backend, taps
 * each switch in turn and polls the store after each tap. It also confirms that the account's
 * nickname is still non-blank once both switches have been saved.
 */
package com.altanex.comic.app

import com.altanex.backend.BackendStandIn
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 7.3: the profile editor's privacy switches change the backend profile, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePrivacyTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    /**
     * Reads one privacy entry as a string under the store lock. A missing key gives null, so the
     * polling below keeps waiting instead of failing.
     */
    private fun privacy(key: String): String? =
        synchronized(backend.store) { backend.store.accounts.getValue(profileId).privacy[key]?.toString() }

    @Test
    fun privateChoiceAndRemixSwitchReachTheBackendProfile() {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        val screen = AppSession.launch().screen
        screen.tap("main-tab-profile")
        assertTrue(screen.shows("profile-display-name"))
        screen.tap("profile-display-name")
        assertTrue(screen.shows("隐私设置"))
        screen.tap("隐私设置")
        assertTrue(screen.shows("server-profile-private"))

        screen.tap("server-profile-private")
        // Turning the private switch on stores publicProfile as false.
        assertTrue(screen.waitUntil { privacy("publicProfile") == "false" })
        screen.tap("server-profile-remix")
        assertTrue(screen.waitUntil { privacy("allowRemix") == "false" })
        // The whole profile went out with each switch, so the loaded nickname was kept.
        assertTrue(synchronized(backend.store) { backend.store.accounts.getValue(profileId).nickname.isNotBlank() })
    }
}
