/*
 * Drives MainActivity's settings hub and account pages against a fresh backend. It covers logout,
 * deactivation and phone rebinding after SMS checks, setting a password, privacy requests,
 * feedback tickets and replies, the push switch and the policy pages. Every test goes through
 * profileTab, sometimes via settings or exportRequestFilledIn; profileTab starts the backend,
 * signs in, runs the seed under the store lock and opens the profile tab. The SMS flows solve a
 * slider puzzle using the answer the backend recorded and type the code it issued; three of them
 * first move the backend clock on 61 seconds. The fixed w411dp-h891dp-mdpi window sets which
 * settings rows show without scrolling.
 */
package com.altanex.comic.app

import com.altanex.backend.BackendStandIn
import com.altanex.backend.Ticket
import android.Manifest
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.comic.data.ServerSession
import com.altanex.comic.notifications.InboxNotifications
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.settle
import com.altanex.comic.testing.solvePuzzle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 2.5 (from settings), 10.1 to 10.5, 10.7 and 10.8: the settings hub's support and account pages, from MainActivity. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class SupportJobsTest {
    /**
     * Set by profileTab, which every test reaches first; stop() depends on it being set.
     */
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    /** Signs in, lets [seed] change the stand-in's state, then launches on the profile tab. */
    private fun profileTab(seed: () -> Unit = {}): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        synchronized(backend.store) { seed() }
        val screen = AppSession.launch().screen
        screen.tap("main-tab-profile")
        // Waits for the settings entry itself, since settings() taps it next.
        assertTrue(screen.waitUntil { screen.hasTag("profile-settings") })
        return screen
    }

    /** [profileTab], then the settings hub. */
    private fun settings(seed: () -> Unit = {}): ScreenDriver {
        val screen = profileTab(seed)
        screen.tap("profile-settings")
        // The settings list's tag marks the hub as open.
        assertTrue(screen.shows("settings-list"))
        return screen
    }

    /**
     * Tickets filed by the user with one kind, such as privacy-requests or feedback, read under
     * the store lock.
     */
    private fun tickets(kind: String): List<Ticket> =
        synchronized(backend.store) { backend.store.tickets.values.filter { it.accountId == profileId && it.kind == kind } }

    @Test
    fun logoutFromSettingsEndsTheSessionAndSaysSo() {
        val screen = settings()
        screen.tap("退出登录")
        assertTrue(screen.shows("确定退出"))
        // The pause lets the confirmation dialog settle before its button is tapped.
        screen.waitFor(300)
        screen.tap("确定退出")
        assertTrue(screen.shows("已退出当前账号"))
        // Checks the stored ServerSession as well as the on-screen message.
        assertFalse(ServerSession.get(AppSession.app).loggedIn)
    }

    @Test
    fun accountIsDeactivatedAfterSmsVerification() {
        val screen = settings()
        // 注销账户 is the settings list's last row, below the fold.
        screen.scrollDown("settings-list")
        screen.tap("注销账户")
        // The confirmation is a dialog layer: it is let settle before its button is tapped.
        assertTrue(screen.shows("继续验证"))
        screen.waitFor(300)
        screen.tap("继续验证")
        assertTrue(screen.shows("account-security-screen"))
        // Deactivation sends its code to the number already on the account, so that number goes
        // into the phone field.
        screen.type("new-account-phone-input", AppSession.PHONE)
        // The sign-in's own code was sent moments ago; the stand-in allows one a minute.
        backend.advanceClock(61_000)
        screen.waitFor(300)
        screen.tap("new-account-send-code")
        assertTrue(screen.settle { screen.hasTag("server-puzzle-image") })
        // checkNotNull fails the test at once if the backend recorded no puzzle answer for this
        // phone.
        screen.solvePuzzle(checkNotNull(backend.lastCaptchaAnswer(AppSession.PHONE)) / 250f)
        assertTrue(screen.shows("验证码已发送"))
        // The code typed is the one the backend issued to this phone.
        screen.type("new-account-code-input", checkNotNull(backend.lastSmsCode(AppSession.PHONE)))
        screen.type("account-password-input", "secret-123")
        screen.type("account-confirm-input", "secret-123")
        screen.waitFor(300)
        screen.tap("account-security-submit")
        // Both the backend's account flag and the app's local session must end up signed out.
        assertTrue(screen.waitUntil { synchronized(backend.store) { !backend.store.accounts.getValue(profileId).active } })
        assertTrue(screen.waitUntil { !ServerSession.get(AppSession.app).loggedIn })
    }

    @Test
    fun passwordIsSetAfterVerifyingTheCurrentPhone() {
        // Starts at the profile tab, not in settings: account security is reached from the profile
        // editor.
        val screen = profileTab()
        screen.tap("profile-display-name")
        assertTrue(screen.shows("账号安全"))
        screen.waitFor(500)
        screen.tap("账号安全")
        assertTrue(screen.shows("账号和安全"))
        // Moves the backend clock past the one-code-a-minute limit, so the code sent at sign-in
        // does not block this send.
        backend.advanceClock(61_000)
        screen.waitFor(300)
        screen.tap("发送验证码")
        assertTrue(screen.settle { screen.hasTag("server-puzzle-image") })
        screen.solvePuzzle(checkNotNull(backend.lastCaptchaAnswer(AppSession.PHONE)) / 250f)
        // While the countdown runs, the send button shows its resend label.
        assertTrue(screen.shows("重新发送"))
        // The resend countdown runs out, so a new code can be asked for.
        screen.waitFor(61_000)
        assertTrue(screen.shows("发送验证码"))
        // The code typed here is the one sent before the 61-second wait.
        screen.type("请输入短信验证码", checkNotNull(backend.lastSmsCode(AppSession.PHONE)))
        screen.waitFor(300)
        screen.tap("验证并继续")
        assertTrue(screen.shows("新手机号"))
        // The password button is tapped twice: first to open the form, then to submit it.
        screen.tap("修改密码")
        assertTrue(screen.shows("请输入新密码"))
        screen.type("请输入新密码", "night-owl-42")
        screen.waitFor(300)
        screen.tap("修改密码")
        // Only checks that a password is now stored, not its value.
        assertTrue(screen.waitUntil { synchronized(backend.store) { backend.store.accounts.getValue(profileId).password != null } })
        // The security page then shows the password as set.
        assertTrue(screen.shows("已设置"))
    }

    @Test
    fun phoneIsReboundAfterTheNewNumbersCode() {
        // A number different from AppSession.PHONE, so the rebinding can be seen in the store.
        val newPhone = "13900139000"
        val screen = settings()
        // 注销账户 is the settings list's last row, below the fold.
        screen.scrollDown("settings-list")
        screen.tap("注销账户")
        // The confirmation is a dialog layer: it is let settle before its button is tapped.
        assertTrue(screen.shows("继续验证"))
        screen.waitFor(300)
        screen.tap("继续验证")
        assertTrue(screen.shows("account-security-screen"))
        screen.waitFor(300)
        // Switches the security page from deactivation to rebinding, which adds an old-phone
        // field.
        screen.tap("改绑手机号")
        assertTrue(screen.shows("old-account-phone-input"))
        screen.type("old-account-phone-input", AppSession.PHONE)
        screen.type("new-account-phone-input", newPhone)
        screen.waitFor(300)
        screen.tap("new-account-send-code")
        assertTrue(screen.settle { screen.hasTag("server-puzzle-image") })
        // The puzzle answer and SMS code are looked up under the new number, since the code went
        // to it.
        screen.solvePuzzle(checkNotNull(backend.lastCaptchaAnswer(newPhone)) / 250f)
        assertTrue(screen.shows("验证码已发送"))
        screen.type("new-account-code-input", checkNotNull(backend.lastSmsCode(newPhone)))
        screen.type("account-password-input", "secret-123")
        screen.type("account-confirm-input", "secret-123")
        screen.waitFor(300)
        screen.tap("account-security-submit")
        // Passes once the account's stored phone is the new number.
        assertTrue(screen.waitUntil { synchronized(backend.store) { backend.store.accounts.getValue(profileId).phone == newPhone } })
    }

    @Test
    fun deletionRequestWaitsForTheExactConfirmation() {
        val screen = settings()
        screen.tap("隐私设置")
        assertTrue(screen.shows("privacy-request-list"))
        // DELETE is the preselected kind.
        screen.type("影响范围或证件号后四位（选填）", "删除全部作品")
        screen.tap("privacy-request-acknowledge")
        // Types only part of the required confirmation phrase.
        screen.type("输入“确认删除”", "确认")
        screen.waitFor(300)
        screen.tap("提交申请")
        // Waits a full second so that any submit sent with the partial phrase would have reached
        // the store before the check.
        screen.waitFor(1_000)
        assertTrue(tickets("privacy-requests").isEmpty())
        // The field is found by the text it now holds. The padded phrase is accepted, so spaces
        // around it do not block the match.
        screen.type("确认", " 确认删除 ")
        screen.waitFor(300)
        screen.tap("提交申请")
        assertTrue(screen.waitUntil { tickets("privacy-requests").isNotEmpty() })
        // fields holds JSON values, so the string form keeps its quotes.
        assertEquals("\"DELETE\"", tickets("privacy-requests").single().fields["kind"].toString())
    }

    /** Opens the privacy requests from settings, picks 获取副本, types its detail and ticks the acknowledgement. */
    private fun exportRequestFilledIn(): ScreenDriver {
        val screen = settings()
        screen.tap("隐私设置")
        assertTrue(screen.shows("privacy-request-list"))
        screen.tap("获取副本")
        screen.type("影响范围或证件号后四位（选填）", "导出近一年的作品")
        screen.tap("privacy-request-acknowledge")
        return screen
    }

    @Test
    fun personalInformationRequestIsFiledAndOpened() {
        val screen = exportRequestFilledIn()
        screen.tap("提交申请")
        assertTrue(screen.waitUntil { tickets("privacy-requests").isNotEmpty() })
        val fields = tickets("privacy-requests").single().fields
        // Tapping the export option filed the request as EXPORT.
        assertEquals("\"EXPORT\"", fields["kind"].toString())
        assertEquals("\"导出近一年的作品\"", fields["detail"].toString())
        assertTrue(screen.shows("server-ticket-detail"))
        // The detail shows the kind the request was filed with, and when.
        assertTrue(screen.shows("获取副本"))
        // AppSession.shownTime gives the creation time in the form the detail page shows.
        assertTrue(screen.shows("提交时间：${AppSession.shownTime(tickets("privacy-requests").single().createdAt)}"))
        // The list's row tells when the request was last updated and submitted.
        screen.tap("返回")
        val filed = java.time.Instant.ofEpochMilli(tickets("privacy-requests").single().createdAt)
        // The row prints the raw Instant for both times. Both equal the creation time because
        // nothing has happened since filing.
        assertTrue(screen.shows("更新：$filed · 最近互动：$filed"))
    }

    @Test
    fun doubleTappedPrivacyRequestIsFiledOnce() {
        val screen = exportRequestFilledIn()
        screen.waitFor(300)
        // A quick double tap: both taps land before the first request has gone out.
        val submit = screen.nodes().last { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "提交申请" } }.boundsInWindow.center
        repeat(2) {
            // Press and release are sent straight to the scene with no wait in between, so both
            // taps land before any request goes out.
            screen.scene.sendPointerEvent(PointerEventType.Press, submit)
            screen.scene.sendPointerEvent(PointerEventType.Release, submit)
        }
        assertTrue(screen.shows("server-ticket-detail"))
        // Gives a second ticket up to two seconds to appear. The wait's result is ignored, and the
        // count is asserted next.
        screen.waitUntil(2_000) { tickets("privacy-requests").size > 1 }
        assertEquals(1, tickets("privacy-requests").size)
    }

    @Test
    fun feedbackTypedOnScreenIsFiled() {
        val screen = settings()
        screen.tap("意见反馈")
        assertTrue(screen.shows("feedback-form"))
        screen.type("feedback-title", "导出失败")
        screen.type("feedback-detail", "保存到相册时一直转圈")
        screen.tap("feedback-submit")
        assertTrue(screen.waitUntil { tickets("feedback").isNotEmpty() })
        val fields = tickets("feedback").single().fields
        // Values typed into the title and detail fields come back from the store as quoted JSON
        // strings.
        assertEquals("\"导出失败\"", fields["title"].toString())
        assertEquals("\"保存到相册时一直转圈\"", fields["content"].toString())
        // Only the acknowledgement's leading text and its T are matched; the rest of the ticket
        // number is not checked.
        assertTrue(screen.shows("工单已受理：T"))
    }

    @Test
    fun ticketReplyIsReadFromTheFeedbackHistory() {
        // A resolved feedback ticket with a reply is seeded before launch, so the history lists
        // it.
        val screen = settings {
            val ticket = Ticket(backend.store.id(), "feedback", profileId, JsonObject(mapOf("title" to JsonPrimitive("视频无法播放"), "content" to JsonPrimitive("点开后黑屏"))), backend.store.now())
            ticket.status = "RESOLVED"
            ticket.reply = "已修复，请更新后重试"
            backend.store.tickets[ticket.id] = ticket
        }
        screen.tap("意见反馈")
        screen.tap("feedback-history")
        assertTrue(screen.shows("视频无法播放"))
        screen.tap("视频无法播放")
        // The detail shows the stored reply after a fixed label.
        assertTrue(screen.shows("答复：已修复，请更新后重试"))
    }

    @Test
    fun pushSwitchInSettingsTurnsInboxNotificationsOff() {
        // Notification permission is granted before launch, so inbox notifications start enabled,
        // as the next check confirms.
        shadowOf(AppSession.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val screen = settings()
        assertTrue(InboxNotifications.isEnabled(AppSession.app))
        // The switch has no label of its own: it is the settings list's only switch.
        val switch = screen.nodes().single { it.config.getOrNull(SemanticsProperties.Role) == Role.Switch }
        // Invokes the switch's click action through semantics instead of tapping it with a
        // pointer.
        switch.config[SemanticsActions.OnClick].action?.invoke()
        assertTrue(screen.waitUntil { !InboxNotifications.isEnabled(AppSession.app) })
    }

    @Test
    fun eachPolicyRowOpensItsOwnPolicy() {
        val screen = settings()
        screen.tap("隐私政策")
        assertTrue(screen.shows("本文为 AltaNex 测试服务提供的隐私政策"))
        // Back returns to the list first, so each policy row is opened from the hub.
        screen.back()
        assertTrue(screen.shows("settings-list"))
        screen.tap("用户协议")
        assertTrue(screen.shows("本文为 AltaNex 测试服务提供的用户协议"))
    }
}
