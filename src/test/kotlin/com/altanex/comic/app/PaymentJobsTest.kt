/*
 * Drives membership purchase, auto-renew contracts, credit top-ups, the credit ledger, order
 * management and the daily check-in through MainActivity, with a new backend for each test.
 * signedIn must come first, because it sets backend and profileId, which store, myOrders and stop
 * all read. store runs a block on the backend's Store under its lock, and every store read or seed
 * goes through it. The screen helpers chain taps and waits, and payInSheet finishes each purchase
 * in its sheet.
 */
package com.altanex.comic.app

import com.altanex.backend.BackendStandIn
import com.altanex.backend.Order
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

/**
 * Jobs 9.1 to 9.6 through MainActivity against the backend stand-in: the payment stand-ins answer
 * unpaid, so orders and contracts stay unpaid unless a test marks an order paid on the backend.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaymentJobsTest {
    private lateinit var backend: BackendStandIn
    private lateinit var profileId: String

    @After
    fun stop() = backend.stop()

    /**
     * Signs in before launching and keeps the account id for the store queries.
     */
    private fun signedIn(): ScreenDriver {
        backend = AppSession.startBackend()
        AppSession.acceptConsent()
        profileId = AppSession.signIn(backend).getString("id")
        return AppSession.launch().screen
    }

    /**
     * Runs the block with the Store as receiver while holding its lock, so a test can read or seed
     * several fields at once.
     */
    private fun <T> store(block: com.altanex.backend.Store.() -> T): T = synchronized(backend.store) { backend.store.block() }

    /**
     * Counts only the orders of the signed-in account.
     */
    private fun myOrders(): List<Order> = store { orders.values.filter { it.accountId == profileId } }

    private fun ScreenDriver.openMembership() {
        tap("main-tab-profile")
        assertTrue(shows("会员"))
        tap("会员")
        assertTrue(shows("server-membership-ready"))
    }

    private fun ScreenDriver.openCredits() {
        assertTrue(shows("home-credits"))
        tap("home-credits")
        assertTrue(shows("算力明细"))
    }

    /** Agrees (unless already agreed on the page) and confirms in the payment sheet once it has slid in. */
    private fun ScreenDriver.payInSheet(prefix: String, agree: Boolean = true) {
        assertTrue(shows("$prefix-payment-sheet"))
        waitFor(1_000)
        // agree is false when the agreement was already ticked on the page, as in the credit
        // top-up.
        if (agree) tap("$prefix-agreement")
        tap("$prefix-payment-confirm")
    }

    @Test
    fun membershipOrderStaysUnpaidUntilTheBackendMarksItPaid() {
        val screen = signedIn()
        screen.openMembership()
        // Plan 0 is the gold-month plan, as the order check below shows.
        screen.tap("server-membership-plan-0")
        screen.tap("server-membership-purchase")
        screen.payInSheet("server-membership")
        // WeChat Pay is the first method; its stand-in takes the request and pays nothing.
        assertTrue(screen.shows("微信支付已调起"))
        val order = myOrders().single()
        // The order is left PENDING on the WECHAT channel, and the account tier stays NONE.
        assertEquals(listOf("gold-month", "WECHAT", "PENDING"), listOf(order.planId, order.channel, order.status))
        assertEquals("NONE", store { accounts.getValue(profileId).tier })

        // The page polls the open order; once the backend has it paid, membership is granted.
        backend.markOrderPaidForTest(order.id)
        // Waits long enough for the page's order poll to pick up the paid state.
        screen.waitFor(5_500)
        assertTrue(screen.shows("会员权益生效中"))
    }

    @Test
    fun autoRenewContractIsQuotedSignedUnpaidAndCancelled() {
        val screen = signedIn()
        screen.openMembership()
        // Plan 2 is paid through the subscription sheet rather than the membership one.
        screen.tap("server-membership-plan-2")
        screen.tap("server-membership-purchase")
        screen.payInSheet("subscription")
        // waitUntil returns whether a contract for this account appeared, which is asserted next.
        val contract = screen.waitUntil { store { subscriptions.values.any { it.accountId == profileId } } }
        assertTrue(contract)
        // single fails if the account has more than one contract.
        val id = store { subscriptions.values.single { it.accountId == profileId }.id }
        assertEquals("WAITING_INITIAL_PAYMENT", store { subscriptions.getValue(id).status })

        // The unpaid contract opens the renewal manager, where it can be cancelled.
        assertTrue(screen.shows("subscription-cancel-$id"))
        assertTrue(screen.hasText("下次续费"))
        // Pauses on the manager before tapping cancel.
        screen.waitFor(1_000)
        screen.tap("subscription-cancel-$id")
        assertTrue(screen.shows("确认取消"))
        screen.tap("确认取消")
        assertTrue(screen.shows("已取消自动续费"))
        // A cancelled contract renews no more.
        assertFalse(screen.hasText("下次续费"))
        assertEquals("CANCELLED", store { subscriptions.getValue(id).status })
    }

    @Test
    fun creditTopUpCreatesAnUnpaidOrderAndAPaidOneAddsCredits() {
        val screen = signedIn()
        screen.openCredits()
        screen.tap("充值")
        assertTrue(screen.shows("server-credit-plan-credits-600"))
        screen.tap("server-credit-plan-credits-600")
        screen.tap("支付宝支付")
        screen.tap("server-credit-agreement")
        screen.tap("server-membership-purchase")
        screen.payInSheet("server-membership", agree = false)
        // The Alipay stand-in answers that the payment was cancelled.
        assertTrue(screen.shows("已取消支付"))
        val order = myOrders().single()
        assertEquals(listOf("credits-600", "ALIPAY", "PENDING"), listOf(order.planId, order.channel, order.status))
        // The unpaid order leaves the balance at 100.
        assertEquals(100L, store { accounts.getValue(profileId).credits })

        backend.markOrderPaidForTest(order.id)
        // Marking the order paid adds the plan's 600 credits at once: 100 + 600 = 700, checked
        // with no wait.
        assertEquals(700L, store { accounts.getValue(profileId).credits })
    }

    @Test
    fun creditLedgerListsEveryChange() {
        val screen = signedIn()
        // A −30 change is written straight to the ledger before the page opens, so it is listed
        // next to the welcome grant.
        store { credit(accounts.getValue(profileId), -30, "图片生成") }
        screen.openCredits()
        assertTrue(screen.shows("新用户欢迎礼"))
        assertTrue(screen.shows("图片生成"))
        assertTrue(screen.shows("-30"))
    }

    @Test
    fun ordersAreLookedUpSyncedContinuedAndClosed() {
        val screen = signedIn()
        // Two Alipay orders are seeded directly, one for each plan. Each is priced from the
        // store's plan list and given an id with the hyphens removed.
        val (first, second) = store {
            listOf("gold-month", "credits-100").map { plan ->
                Order(id().replace("-", ""), profileId, plan, plans.first { it.id == plan }.priceFen, "ALIPAY", id(), now()).also { orders[it.id] = it }
            }
        }
        screen.openMembership()
        screen.tap("我的订单")
        assertTrue(screen.shows("server-order-card-${first.id}"))

        screen.tap("查找")
        assertTrue(screen.shows("server-order-lookup"))
        // The second order is found by typing its id into the lookup field.
        screen.type("server-order-lookup", second.id)
        screen.tap("server-order-lookup-submit")
        assertTrue(screen.shows("server-order-detail-${second.id}"))
        screen.tap("server-order-detail-${second.id}")
        assertTrue(screen.shows("server-order-sync-${second.id}"))
        screen.tap("server-order-sync-${second.id}")
        assertTrue(screen.shows("待支付"))
        screen.tap("server-order-pay-${second.id}")
        assertTrue(screen.shows("确认支付"))
        screen.tap("继续支付")
        assertTrue(screen.shows("已取消支付"))
        screen.waitFor(1_000)
        screen.tap("server-order-close-${second.id}")
        assertTrue(screen.shows("确认关闭"))
        screen.tap("确认关闭")
        // Closing reaches the backend, while the first order stays PENDING.
        assertTrue(screen.waitUntil { store { orders.getValue(second.id).status } == "CLOSED" })
        assertTrue(screen.shows("已关闭"))
        assertEquals("PENDING", store { orders.getValue(first.id).status })
    }

    @Test
    fun dailyCheckInRewardIsClaimedOnce() {
        val screen = signedIn()
        screen.openCredits()
        screen.tap("做任务领算力")
        assertTrue(screen.shows("每日签到"))
        screen.tap("领取奖励")
        assertTrue(screen.shows("已领取"))
        // Starting from the 100 that a new account holds in the top-up test, 105 means the reward
        // added 5 credits, once.
        assertEquals(105L, store { accounts.getValue(profileId).credits })
        assertTrue(screen.hasText("去创作"))
    }
}
