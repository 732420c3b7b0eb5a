/*
 * The rules the offline demo's VirtualSession carries: the code's resend cooldown and validity,
 * sign-in with the demo code, credits charged and refunded, and a task settling after 4 seconds.
 */
package com.altanex.comic.model

import android.content.Context
import com.altanex.comic.DeveloperAccess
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

@RunWith(RobolectricTestRunner::class)
class VirtualSessionTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val number = "13912345678"
    private val spec = GenerationSpec(prompt = "雨夜中的机械少女", cost = 10)

    /**
     * Each test starts opted in, because the demo refuses to sign in without developer access; the
     * opt-out afterwards keeps the flag from carrying into other tests.
     */
    @Before
    fun optIn() = DeveloperAccess.configureLaunch(true)

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    /**
     * A workspace whose sample assets were already seeded (an empty list), so its first start does
     * not cut the design samples out of the bundled drawables.
     */
    private fun workspace(): LocalWorkspace {
        // commit() writes synchronously, so the seeded empty list is already stored when
        // LocalWorkspace reads it.
        context.getSharedPreferences("workspace_test", Context.MODE_PRIVATE).edit().putString("assets", "[]").commit()
        return LocalWorkspace(context, "workspace_test")
    }

    /**
     * The code is sent at 1,000 ms and used at 2,000, well inside its five minutes.
     */
    private fun signedIn(): VirtualSession = VirtualSession(context, "virtual_test").apply {
        assertNull(sendCode(number, now = 1_000))
        assertNull(login(number, "123456", agreed = true, now = 2_000))
    }

    @Test
    fun codeCanBeAskedAgainForTheSameNumberOnlyAfterSixtySeconds() {
        val session = VirtualSession(context, "virtual_test")
        // An 11-digit number starting with 129 is refused with the format message and starts no
        // cooldown.
        assertEquals("请输入正确的11位手机号码", session.sendCode("12912345678", now = 0))
        assertNull(session.sendCode(number, now = 1_000))
        // 60,999 is 59,999 ms after the send at 1,000, one millisecond short of the 60 s cooldown;
        // at 121,000 the same number is 120,000 ms on and allowed again.
        assertEquals("请在60秒后重试", session.sendCode(number, now = 60_999))
        assertNull(session.sendCode("13800000000", now = 61_000))
        assertNull(session.sendCode(number, now = 121_000))
    }

    @Test
    fun loginNeedsConsentTheRequestedNumberAndTheDemoCodeWithinFiveMinutes() {
        val session = VirtualSession(context, "virtual_test")
        // A login before any code was sent gets the same message as an expired code.
        assertEquals("请先获取验证码，验证码有效期5分钟", session.login(number, "123456", agreed = true, now = 1_000))
        assertNull(session.sendCode(number, now = 1_000))
        assertEquals("请阅读并同意用户协议和隐私政策", session.login(number, "123456", agreed = false, now = 2_000))
        // A code asked for one number does not sign in another, and this is reported as a missing
        // code.
        assertEquals("请先获取验证码，验证码有效期5分钟", session.login("13800000000", "123456", agreed = true, now = 2_000))
        assertEquals("验证码错误，请重新输入", session.login(number, "654321", agreed = true, now = 2_000))
        // 301,001 is 300,001 ms after the send and is refused, while 301,000 below is exactly
        // 300,000 ms and still works, so the limit is inclusive; the failed tries above did not
        // spend the code.
        assertEquals("请先获取验证码，验证码有效期5分钟", session.login(number, "123456", agreed = true, now = 301_001))
        assertFalse(session.loggedIn)

        assertNull(session.login(number, "123456", agreed = true, now = 301_000))
        assertTrue(session.loggedIn)
        assertEquals(number, session.phone)
        // The code is spent: the same request cannot sign in a second time.
        assertEquals("请先获取验证码，验证码有效期5分钟", session.login(number, "123456", agreed = true, now = 301_000))
    }

    @Test
    fun withoutDeveloperAccessTheDemoRefusesToSignIn() {
        DeveloperAccess.configureLaunch(false)
        val session = VirtualSession(context, "virtual_test")
        assertEquals("暂时无法登录，请稍后重试", session.sendCode(number, now = 1_000))
        // The one-click demo login is refused in the same way as the code request.
        assertEquals("暂时无法登录，请稍后重试", session.loginDemoOneClick(agreed = true))
        assertFalse(session.loggedIn)
    }

    @Test
    fun submittingChargesCreditsOnceAndNeedsSignInAndEnoughCredits() {
        val signedOut = VirtualSession(context, "virtual_signed_out")
        // submit reports refusals by throwing, and runCatching lifts out the exception's message.
        assertEquals("请先虚拟登录", runCatching { signedOut.submit(spec) }.exceptionOrNull()?.message)

        val session = signedIn()
        // A fresh sign-in starts with 88 credits, so one submit at cost 10 leaves 78.
        assertEquals(88, session.credits)
        val id = session.submit(spec, id = "t1")
        assertEquals(78, session.credits)
        assertEquals(listOf(-10), session.ledger.map { it.amount })
        // Submitting the same id again neither charges nor adds a task.
        assertEquals(id, session.submit(spec, id = "t1"))
        assertEquals(78, session.credits)
        assertEquals(1, session.tasks.size)

        // A cost of 79 is one more than the 78 left, so it throws and the balance stays unchanged.
        assertEquals("算力值不足", runCatching { session.submit(spec.copy(cost = 79)) }.exceptionOrNull()?.message)
        assertEquals(78, session.credits)
        // A new instance on the same preferences reads the same balance and task back.
        assertEquals(78, VirtualSession(context, "virtual_test").credits)
        assertEquals(listOf("t1"), VirtualSession(context, "virtual_test").tasks.map { it.id })
    }

    @Test
    fun aTaskSettlesAfterFourSecondsWithOutputsAndANotice() {
        val session = signedIn()
        val workspace = workspace()
        session.submit(spec, id = "t1")
        val started = session.tasks.single().started

        // At 3,999 ms after its start the task is still processing, and at exactly 4,000 it
        // settles.
        session.refresh(workspace, now = started + 3_999)
        assertEquals("处理中", session.tasks.single().state)

        session.refresh(workspace, now = started + 4_000)
        val task = session.tasks.single()
        assertEquals("已完成", task.state)
        assertTrue(task.outputs.isNotEmpty())
        assertEquals("虚拟生成完成", session.notices.first().title)
        // Settling charges nothing more, so the balance stays at the 78 left after submitting.
        assertEquals(78, session.credits)
    }

    @Test
    fun withNotificationsOffATaskSettlesWithoutANotice() {
        val session = signedIn()
        session.setting("notifications", "false")
        session.submit(spec, id = "t1")
        session.refresh(workspace(), now = session.tasks.single().started + 4_000)
        assertEquals("已完成", session.tasks.single().state)
        assertTrue(session.notices.isEmpty())
    }

    @Test
    fun aSimulatedFailureRefundsTheCost() {
        val session = signedIn()
        // The cost is charged at submit even when failure is simulated, and the refund comes only
        // when the task settles.
        session.submit(spec, id = "t1", simulateFailure = true)
        assertEquals(78, session.credits)

        session.refresh(workspace(), now = session.tasks.single().started + 4_000)
        assertEquals("失败", session.tasks.single().state)
        assertEquals(88, session.credits)
        // The newest entry comes first: the +10 refund, then the original -10 charge, taking 78
        // back to 88.
        assertEquals(listOf(10, -10), session.ledger.map { it.amount })
        assertEquals("虚拟生成失败", session.notices.first().title)
    }

    @Test
    fun aPurchaseIsCreditedOncePerId() {
        val session = signedIn()
        // The first purchase with an id credits 60 and returns true; a repeat with the same id
        // returns false and adds nothing, so 88 + 60 = 148.
        assertTrue(session.purchase("order-1", "算力充值", 60))
        assertFalse(session.purchase("order-1", "算力充值", 60))
        assertEquals(148, session.credits)
        assertEquals("虚拟支付成功", session.notices.first().title)
    }
}
