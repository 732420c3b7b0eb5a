/*
 * Jobs 1.1, 2.1, 2.2 and 2.3 on screen: from a first launch through the consent gate, each way of
 * signing in is worked through MainActivity's own screens against the backend stand-in (the
 * captcha answer and SMS codes read back from it, the carrier and WeChat stand-ins answering for
 * the device) and ends signed in on the home page.
 */
package com.altanex.comic.signin

import com.altanex.backend.BackendStandIn
import com.altanex.comic.data.ServerSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.TestBackend
import com.altanex.comic.testing.settle
import com.altanex.comic.testing.solvePuzzle
import org.junit.After
import org.junit.Assert.assertEquals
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
class OnScreenSignInTest {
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
        System.clearProperty("altanex.device.wechat")
        backend.stop()
    }

    /** A first launch: the consent gate, accepted with [choice]. */
    private fun launchAndAccept(choice: String) {
        screen = AppSession.launch().screen
        assertTrue(screen.hasTag("first-launch-privacy-guide"))
        screen.tap(choice)
        screen.settle { server.capabilities.has("sms") }
        screen.waitFor(200)
    }

    /** Signed in, past the restore panel, on the home page of the account shell. */
    private fun onHome(phone: String) {
        assertTrue(
            "not on the home page: ${screen.texts()}",
            screen.settle(20_000) { server.loggedIn && screen.hasTag("account-route-MAIN") && !screen.hasText("正在恢复登录") },
        )
        assertEquals(phone, server.profile?.optString("phone"))
    }

    @Test
    fun smsLoginAfterThePuzzleEndsOnHome() {
        val phone = "13912345680"
        launchAndAccept("同意并使用短信登录")
        screen.tap("其他手机号登录")
        screen.waitFor(200)
        screen.type("server-login-phone", phone)
        screen.tap("login-agreement-check")
        screen.tap("server-login-code-request")
        assertTrue(screen.settle { screen.hasTag("server-puzzle-image") })
        screen.solvePuzzle(checkNotNull(backend.lastCaptchaAnswer(phone)) / 250f)
        assertTrue(screen.settle { screen.hasText("短信已提交，请查收") })
        screen.type("server-login-code", checkNotNull(backend.lastSmsCode(phone)))
        screen.waitFor(100)
        screen.tap("server-login-submit")
        onHome(phone)
    }

    @Test
    fun carrierOneClickSignsTheDeviceNumberIn() {
        System.setProperty("altanex.device.phone", "13912345681")
        launchAndAccept("同意并使用本机号码登录")
        onHome("13912345681")
    }

    @Test
    fun weChatLoginBindsAPhoneForANewWeChatUser() {
        System.setProperty("altanex.device.wechat", "wx-on-screen")
        val phone = "13912345682"
        launchAndAccept("同意并使用短信登录")
        screen.tap("login-agreement-check")
        screen.tap("login-wechat-entry")
        assertTrue(screen.settle { TestBackend.deliverWeChatAnswer() })
        assertTrue(screen.settle { screen.hasTag("wechat-phone-verification") })
        screen.type("wechat-binding-phone", phone)
        screen.tap("wechat-binding-send")
        assertTrue(screen.settle { backend.lastSmsCode(phone) != null })
        screen.type("wechat-binding-code", checkNotNull(backend.lastSmsCode(phone)))
        screen.waitFor(100)
        screen.tap("wechat-binding-submit")
        onHome(phone)
        assertEquals("wx-on-screen", synchronized(backend.store) { backend.store.accounts.values.single { it.phone == phone }.wechat })
    }
}
