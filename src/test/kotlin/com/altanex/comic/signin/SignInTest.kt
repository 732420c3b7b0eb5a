/*
 * The sign-in jobs, driven through the sign-in screen as AltaNexSignIn hosts it (SignInLoginContent)
 * in a plain activity, against the backend stand-in: SMS login after the puzzle (with its wrong,
 * expired and cooldown rules), carrier one-click with its SMS fallback, WeChat login binding a
 * phone, the welcome grant after a first login, logout, restoring a saved login after a restart
 * and the device credential's recovery of a lost session. The host stands in for the account app
 * only as far as these jobs need: once signed in it shows the phone, the welcome grant dialog and
 * a logout action.
 */
package com.altanex.comic.signin

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.altanex.backend.BackendStandIn
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.TestBackend
import com.altanex.comic.testing.passSeconds
import com.altanex.comic.testing.settle
import com.altanex.comic.testing.solvePuzzle
import com.altanex.comic.ui.SignInLoginContent
import com.altanex.comic.ui.logoutAccount
import com.altanex.comic.ui.screens.WelcomeGrantDialog
import com.altanex.comic.ui.screens.rememberWelcomeGrant
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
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

    @Composable
    private fun Host(preferCarrierLogin: Boolean) {
        val session = ServerSession.get(RuntimeEnvironment.getApplication())
        val policy = remember { mutableStateOf<String?>(null) }
        val scope = rememberCoroutineScope()
        if (session.loggedIn) {
            Column {
                Text("已登录 " + session.profile?.optString("phone"))
                TextButton(onClick = {
                    scope.launch {
                        logoutAccount(session, VirtualSession.get(RuntimeEnvironment.getApplication()), SnackbarHostState())
                    }
                }) { Text("退出登录") }
            }
            rememberWelcomeGrant()?.let { WelcomeGrantDialog(it.amount, it.dismiss) }
        } else if (policy.value != null) {
            Text("政策页 " + policy.value)
        } else {
            SignInLoginContent(onLogin = {}, legalMessage = policy, preferCarrierLogin = preferCarrierLogin)
        }
    }

    private fun launch(preferCarrierLogin: Boolean = false) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Host(preferCarrierLogin) }
        screen = ScreenDriver(activity)
        screen.settle { server.capabilities.has("sms") }
        screen.waitFor(200)
    }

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

    private fun signInBySms(phone: String) {
        openSmsForm(phone)
        requestCode(phone)
        screen.type("server-login-code", checkNotNull(backend.lastSmsCode(phone)))
        // The button turns enabled on the frame after the code is typed.
        screen.waitFor(100)
        screen.tap("server-login-submit")
        val signedIn = screen.settle { server.loggedIn && screen.hasText("已登录 $phone") }
        assertTrue("not signed in: ${screen.texts()} ${backend.log.takeLast(8)}", signedIn)
    }

    @Test
    fun smsLoginAfterThePuzzleSignsIn() {
        launch()
        signInBySms("13912345678")
        assertEquals("13912345678", server.profile?.optString("phone"))
        assertNotNull(backend.account("13912345678"))
    }

    @Test
    fun wrongCodeIsRefusedAndTheUserStaysSignedOut() {
        launch()
        openSmsForm("13912345670")
        requestCode("13912345670")
        val right = checkNotNull(backend.lastSmsCode("13912345670"))
        screen.type("server-login-code", if (right == "000000") "111111" else "000000")
        screen.waitFor(100)
        screen.tap("server-login-submit")
        assertTrue(screen.settle { screen.hasText("验证码错误，请重新输入") })
        assertFalse(server.loggedIn)
    }

    @Test
    fun expiredCodeIsRefused() {
        launch()
        openSmsForm("13912345671")
        requestCode("13912345671")
        backend.advanceClock(5 * 60_000L + 1_000L)
        screen.type("server-login-code", checkNotNull(backend.lastSmsCode("13912345671")))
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
    fun carrierOneClickSignsInWithTheDeviceNumber() {
        System.setProperty("altanex.device.phone", "13800138000")
        launch(preferCarrierLogin = true)
        assertTrue(screen.settle(20_000) { server.loggedIn && screen.hasText("已登录 13800138000") })
    }

    @Test
    fun carrierFailureFallsBackToTheSmsForm() {
        // The gateway answers with a token for a number the backend refuses.
        System.setProperty("altanex.device.phone", "12345")
        launch(preferCarrierLogin = true)
        assertTrue(screen.settle(20_000) { screen.hasTag("server-login-phone") })
        assertTrue(screen.hasText("一键登录失败，请使用短信登录"))
        assertFalse(server.loggedIn)
    }

    @Test
    fun weChatLoginBindsAPhoneWhenAsked() {
        launch()
        screen.tap("login-agreement-check")
        screen.tap("login-wechat-entry")
        val answered = screen.settle { TestBackend.deliverWeChatAnswer() }
        assertTrue("WeChat gave no answer: ${screen.texts()}", answered)
        val binding = screen.settle { screen.hasTag("wechat-phone-verification") }
        assertTrue("no phone binding page: ${screen.texts()} ${backend.log.takeLast(4)}", binding)
        screen.type("wechat-binding-phone", "13912345673")
        screen.waitFor(100)
        screen.tap("wechat-binding-send")
        assertTrue(screen.settle { backend.lastSmsCode("13912345673") != null })
        screen.waitFor(200)
        screen.type("wechat-binding-code", checkNotNull(backend.lastSmsCode("13912345673")))
        screen.waitFor(100)
        screen.tap("wechat-binding-submit")
        val signedIn = screen.settle { server.loggedIn && screen.hasText("已登录 13912345673") }
        assertTrue("not signed in: ${screen.texts()} ${backend.log.takeLast(14)}", signedIn)
    }

    @Test
    fun welcomeGrantShowsOnceAfterTheFirstLogin() {
        launch()
        signInBySms("13912345674")
        assertTrue(screen.settle { screen.hasTag("welcome-grant-dialog") })
        assertTrue(screen.hasText("100"))
        runBlocking { server.logout() }
        screen.settle { screen.hasTag("login-sms-entry") }
        screen.waitFor(200)
        signInBySmsAgain("13912345674")
        screen.waitFor(1_000)
        assertFalse(screen.hasTag("welcome-grant-dialog"))
    }

    /** After a logout the landing shows again; the code cooldown of the first send has passed. */
    private fun signInBySmsAgain(phone: String) {
        backend.advanceClock(61_000)
        signInBySms(phone)
    }

    @Test
    fun logoutEndsTheLoginHereAndOnTheServer() {
        launch()
        signInBySms("13912345675")
        screen.tap("退出登录")
        assertTrue(screen.settle { !server.loggedIn && screen.hasTag("login-sms-entry") })
        assertFalse(server.hasSavedSession)
        assertTrue(backend.store.sessions.isEmpty())
    }

    @Test
    fun aSavedLoginIsRestoredAfterARestart() {
        launch()
        signInBySms("13912345676")
        TestBackend.newProcess()
        val restarted = server
        assertFalse(restarted.loggedIn)
        assertTrue(restarted.hasSavedSession)
        runBlocking { restarted.restoreSession() }
        assertEquals("13912345676", restarted.profile?.optString("phone"))
    }

    @Test
    fun aLostSessionIsRecoveredWithTheDeviceCredential() {
        launch()
        signInBySms("13912345677")
        synchronized(backend.store) { backend.store.sessions.clear() }
        runBlocking { server.refresh() }
        assertTrue(server.loggedIn)
        assertEquals("13912345677", server.profile?.optString("phone"))
        assertEquals(1, synchronized(backend.store) { backend.store.sessions.size })
    }

    @Test
    fun withoutACredentialALostSessionSignsOut() {
        launch()
        signInBySms("13912345679")
        synchronized(backend.store) {
            backend.store.sessions.clear()
            backend.store.credentials.values.forEach { it.revoked = true }
        }
        runCatching { runBlocking { server.refresh() } }
        assertFalse(server.loggedIn)
        assertNull(server.profile)
        assertFalse(server.hasSavedSession)
    }
}
