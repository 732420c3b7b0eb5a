/*
 * The sign-in jobs, driven through MainActivity as the program joins them (consent recorded, then
 * the sign-in screen, then the account shell), against the backend stand-in: the SMS code rules
 * after the puzzle (wrong, expired, resend cooldown), the carrier one-click's SMS fallback, the
 * welcome grant the shell shows after a first login, logout, restoring a saved login at launch and
 * the device credential's recovery of a lost session.
 */
package com.altanex.comic.signin

import com.altanex.backend.BackendStandIn
import com.altanex.comic.data.FirstLaunchLoginMethod
import com.altanex.comic.data.ServerSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.TestBackend
import com.altanex.comic.testing.passSeconds
import com.altanex.comic.testing.settle
import com.altanex.comic.testing.solvePuzzle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class SignInTest {
    private lateinit var backend: BackendStandIn
    private lateinit var screen: ScreenDriver
    private val server get() = ServerSession.get(RuntimeEnvironment.getApplication())

    @Before
    fun startBackend() {
        TestBackend.newProcess()
        backend = TestBackend.start()
    }

    @After
    fun stopBackend() {
        System.clearProperty("altanex.device.phone")
        backend.stop()
    }

    /** Records consent with [method] and launches MainActivity until the sign-in screen is ready. */
    private fun launch(method: FirstLaunchLoginMethod = FirstLaunchLoginMethod.SMS) {
        AppSession.acceptConsent(method)
        screen = AppSession.launch().screen
        screen.settle { server.capabilities.has("sms") }
        screen.waitFor(200)
    }

    private fun inShell() = server.loggedIn && screen.hasTag("account-route-MAIN")

    /** From the landing: the SMS form, the phone typed and the agreement ticked. */
    private fun openSmsForm(phone: String) {
        screen.tap("login-sms-entry")
        screen.waitFor(200)
        screen.type("server-login-phone", phone)
        screen.waitFor(100)
        screen.tap("login-agreement-check")
    }

    /** Solves the puzzle for phone and waits for the code to be sent. */
    private fun requestCode(phone: String) {
        screen.tap("server-login-code-request")
        assertTrue(screen.settle { screen.hasTag("server-puzzle-image") })
        val answer = checkNotNull(backend.lastCaptchaAnswer(phone))
        screen.solvePuzzle(answer / 250f)
        assertTrue(screen.settle { screen.hasText("短信已提交，请查收") })
    }

    /** Signs [phone] in before launch and launches MainActivity into the account shell. */
    private fun launchSignedIn(phone: String, welcomeSeen: Boolean = true) {
        AppSession.acceptConsent()
        AppSession.signIn(backend, phone, welcomeSeen)
        screen = AppSession.launch().screen
        assertTrue("not in the shell: ${screen.texts()}", screen.settle { inShell() })
    }

    @Test
    fun aWrongOrExpiredCodeIsRefusedAndTheUserStaysSignedOut() {
        launch()
        openSmsForm("13912345670")
        requestCode("13912345670")
        val right = checkNotNull(backend.lastSmsCode("13912345670"))
        screen.type("server-login-code", if (right == "000000") "111111" else "000000")
        screen.waitFor(100)
        screen.tap("server-login-submit")
        assertTrue(screen.settle { screen.hasText("验证码错误，请重新输入") })
        // The right code, typed after its five minutes have passed, is refused as expired.
        backend.advanceClock(5 * 60_000L + 1_000L)
        screen.type("server-login-code", right)
        screen.waitFor(100)
        screen.tap("server-login-submit")
        assertTrue(screen.settle { screen.hasText("验证码已过期，请重新获取") })
        assertFalse(server.loggedIn)
    }

    @Test
    fun anotherCodeWaitsSixtySeconds() {
        launch()
        openSmsForm("13912345672")
        requestCode("13912345672")
        assertTrue(screen.hasText("60s后重新获取"))
        screen.tap("server-login-code-request")
        screen.waitFor(300)
        assertFalse(screen.hasTag("server-puzzle-dialog"))
        screen.passSeconds(61)
        assertTrue(screen.hasText("获取验证码"))
        screen.tap("server-login-code-request")
        assertTrue(screen.settle { screen.hasTag("server-puzzle-image") })
    }

    @Test
    fun carrierFailureFallsBackToTheSmsForm() {
        // The gateway answers with a token for a number the backend refuses.
        System.setProperty("altanex.device.phone", "12345")
        launch(FirstLaunchLoginMethod.CARRIER)
        assertTrue(screen.settle(20_000) { screen.hasTag("server-login-phone") })
        assertTrue(screen.hasText("一键登录失败，请使用短信登录"))
        assertFalse(server.loggedIn)
    }

    @Test
    fun backOnTheSignInLandingLeavesTheApp() {
        AppSession.acceptConsent()
        val launched = AppSession.launch()
        assertTrue(launched.screen.settle { launched.screen.hasTag("login-sms-entry") })
        launched.screen.back()
        assertTrue(launched.activity.isFinishing)
    }

    @Test
    fun welcomeGrantShowsAfterTheFirstLogin() {
        launchSignedIn("13912345674", welcomeSeen = false)
        assertTrue(screen.settle { screen.hasTag("welcome-grant-dialog") })
        assertTrue(screen.hasText("100"))
    }

    /** Logs out through the session, as the shell's logout action does, and waits for the sign-in landing. */
    private fun logOut() {
        runBlocking { server.logout() }
        assertTrue(screen.settle { !server.loggedIn && screen.hasTag("login-sms-entry") })
        screen.waitFor(200)
    }

    @Test
    fun logoutEndsTheLoginHereAndOnTheServer() {
        launchSignedIn("13912345675")
        logOut()
        assertFalse(server.hasSavedSession)
        assertTrue(backend.store.sessions.isEmpty())
    }

    @Test
    fun aSavedLoginIsRestoredAtLaunch() {
        AppSession.acceptConsent()
        AppSession.signIn(backend, "13912345676")
        TestBackend.newProcess()
        assertFalse(server.loggedIn)
        assertTrue(server.hasSavedSession)
        screen = AppSession.launch().screen
        assertTrue(screen.settle { inShell() })
        assertEquals("13912345676", server.profile?.optString("phone"))
    }

    @Test
    fun aLostSessionIsRecoveredWithTheDeviceCredentialOrElseSignsOut() {
        launchSignedIn("13912345677")
        // A 401 with a live device credential signs in again on its own.
        synchronized(backend.store) { backend.store.sessions.clear() }
        runBlocking { server.refresh() }
        assertTrue(server.loggedIn)
        assertEquals("13912345677", server.profile?.optString("phone"))
        assertEquals(1, synchronized(backend.store) { backend.store.sessions.size })
        // Without a credential the session ends and the app returns to sign-in.
        synchronized(backend.store) {
            backend.store.sessions.clear()
            backend.store.credentials.values.forEach { it.revoked = true }
        }
        runCatching { runBlocking { server.refresh() } }
        assertFalse(server.loggedIn)
        assertNull(server.profile)
        assertFalse(server.hasSavedSession)
        assertTrue(screen.settle { screen.hasTag("login-landing") })
    }
}
