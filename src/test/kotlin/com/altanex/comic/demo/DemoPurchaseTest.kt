/*
 * The offline demo's simulated purchases through MainActivity launched with the developer opt-in
 * and no backend address: buying a membership plan on the membership page, and a credit pack on
 * the recharge page, each ends in VirtualSession.purchase, which changes the tier or the credits
 * and adds a ledger entry and a notice; nothing is paid. A task reward claimed in the task centre
 * is credited the same way, without the payment notice.
 */
package com.altanex.comic.demo

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.altanex.comic.DeveloperAccess
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.testing.AppSession
import com.altanex.comic.testing.ScreenDriver
import com.altanex.comic.testing.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class DemoPurchaseTest {
    private lateinit var screen: ScreenDriver
    private val virtual get() = VirtualSession.get(AppSession.app)

    @Before
    fun signedIntoTheDemo() {
        AppSession.resetDemo()
        AppSession.signInDemo()
        screen = AppSession.launchAsDeveloper().screen
        assertFalse(ServerSession.get(AppSession.app).enabled)
        assertTrue(screen.settle { screen.hasTag("account-route-MAIN") })
    }

    @After
    fun optOut() = DeveloperAccess.configureLaunch(false)

    @Test
    fun buyingAPlatinumPlanChangesTheTierAndAddsItsCredits() {
        screen.tap("home-credits")
        screen.tap("筛选明细")
        screen.tap("开通会员")
        assertTrue(screen.shows("membership-purchase"))
        screen.tap("membership-tier-platinum")
        screen.tap("membership-plan-1")
        assertTrue(screen.shows("¥178   立即开通"))
        screen.tap("membership-purchase")
        assertTrue(screen.shows("membership-payment-sheet"))
        // Let the sheet finish sliding in before tapping inside it.
        screen.waitFor(1000)
        screen.tap("membership-agreement")
        screen.tap("membership-payment-confirm")
        assertTrue(screen.settle { virtual.tier == "铂金会员" })
        assertEquals(88 + 600, virtual.credits)
        assertEquals("铂金会员 · 一个月" to 600, virtual.ledger.last().let { it.title to it.amount })
        assertEquals("虚拟支付成功", virtual.notices.last().title)
        // A member of that tier may still buy another of its plans, but not a lower tier.
        assertTrue(screen.shows("¥178   立即购买"))
        screen.tap("membership-tier-gold")
        assertTrue(screen.shows("你已是尊贵的铂金会员"))
    }

    @Test
    fun buyingACreditPackAddsItsCreditsToTheLedger() {
        screen.tap("home-credits")
        screen.tap("充值")
        screen.tap("500灵感值")
        assertTrue(screen.shows("立即购买¥50"))
        // The agreement tick is the page's only checkbox.
        val tick = screen.nodes().last { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
        tick.config[SemanticsActions.OnClick].action?.invoke()
        screen.frame()
        screen.tap("立即购买¥50")
        assertTrue(screen.settle { virtual.credits == 88 + 500 })
        assertEquals("" to "算力充值", virtual.tier to virtual.ledger.last().title)
        assertTrue(screen.shows("当前灵感值"))
        assertTrue(screen.shows("588"))
        // The credit details page lists the entry and the notice says nothing was paid.
        screen.tap("明细")
        assertTrue(screen.shows("+500"))
        assertTrue(virtual.notices.last().body.contains("未扣真实款项"))
    }

    @Test
    fun checkInRewardOfTheTaskCentreIsCredited() {
        screen.tap("home-credits")
        screen.tap("筛选明细")
        screen.tap("做任务领算力")
        assertTrue(screen.shows("签到领取 3 灵感值"))
        screen.tap("签到领取 3 灵感值")
        assertTrue(screen.settle { virtual.credits == 88 + 3 })
        assertEquals("任务奖励" to 3, virtual.ledger.single().let { it.title to it.amount })
        assertTrue(virtual.notices.none { it.title == "虚拟支付成功" })
        assertTrue(screen.shows("今日已签到"))
        assertTrue(screen.shows("91"))
    }
}
