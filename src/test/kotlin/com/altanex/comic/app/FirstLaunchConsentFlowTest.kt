/*
 * Launches MainActivity with no linked account and checks the first-launch privacy guide.
 * Accepting with the SMS choice stores that method and moves on to sign-in. Declining finishes the
 * activity and stores nothing. Each test reads the stored choice back through a new
 * FirstLaunchPrivacyConsent on the app context.
 */
package com.altanex.comic.app

import com.altanex.comic.data.FirstLaunchLoginMethod
import com.altanex.comic.data.FirstLaunchPrivacyConsent
import com.altanex.comic.testing.AppSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Job 1.1: the first-launch gate leads on to sign-in with the chosen method, or closes the app. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FirstLaunchConsentFlowTest {
    /**
     * Each test starts from AppSession.signOutLocally, and the first test's check that no account
     * route is shown depends on it.
     */
    @Before
    fun noServer() = AppSession.signOutLocally()

    @Test
    fun acceptingWithSmsStoresTheMethodAndLeadsToSignIn() {
        val launched = AppSession.launch()
        val screen = launched.screen
        assertTrue(screen.hasTag("first-launch-privacy-guide"))

        screen.tap("同意并使用短信登录")
        // Gives the tap time to take effect before the stored method and the guide are checked.
        screen.waitFor(300)

        assertEquals(FirstLaunchLoginMethod.SMS, FirstLaunchPrivacyConsent(AppSession.app).acceptedMethod())
        assertFalse(screen.hasTag("first-launch-privacy-guide"))
        assertFalse(launched.activity.isFinishing)
        // No account is linked, so the root shows sign-in rather than the account app.
        assertFalse(screen.nodes().any { it.config.toString().contains("account-route-") })
    }

    @Test
    fun decliningFinishesTheActivityAndStoresNothing() {
        val launched = AppSession.launch()
        launched.screen.tap("不同意")

        // isFinishing is read right after the tap with no wait, and acceptedMethod must still be
        // null.
        assertTrue(launched.activity.isFinishing)
        assertNull(FirstLaunchPrivacyConsent(AppSession.app).acceptedMethod())
    }
}
