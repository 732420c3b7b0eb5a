package com.altanex.comic.ui.screens

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the payment and inbox screens apply to server rows before showing or selling anything. */
@RunWith(RobolectricTestRunner::class)
class PaymentPresentationRulesTest {
    private fun terms(purchase: String, grant: String, months: Int, creditDays: Int = 0, displayOnly: Boolean = false) =
        JSONObject().put("purchaseType", purchase).put("grantType", grant).put("periodMonths", months)
            .put("creditValidityDays", creditDays).put("displayOnly", displayOnly).toString()

    private fun plan(id: String, tier: String, days: Int, presentation: String?) = JSONObject()
        .put("id", id).put("tier", tier).put("duration_days", days).put("real_enabled", true)
        .apply { if (presentation != null) put("presentation_json", presentation) }

    @Test
    fun planTermsThatBreakARuleAreShownButNotSold() {
        assertEquals(ServerPlanPresentation(), serverPlanPresentation(plan("a", "GOLD", 30, null)))
        assertTrue(serverPlanPresentation(plan("a", "GOLD", 30, terms("AUTO_RENEW", "MONTHLY", 1))).autoRenew)
        // Auto-renew needs a monthly grant, a FREE plan can't renew, and the period must match the days.
        assertTrue(serverPlanPresentation(plan("a", "GOLD", 30, terms("AUTO_RENEW", "ONCE", 1))).displayOnly)
        assertTrue(serverPlanPresentation(plan("a", "FREE", 0, terms("ONE_TIME", "MONTHLY", 0))).displayOnly)
        assertTrue(serverPlanPresentation(plan("a", "GOLD", 31, terms("ONE_TIME", "ONCE", 1))).displayOnly)
        assertTrue(serverPlanPresentation(plan("a", "FREE", 0, terms("ONE_TIME", "ONCE", 0, creditDays = 730))).displayOnly)
        assertEquals(730, serverPlanPresentation(plan("a", "FREE", 0, terms("ONE_TIME", "ONCE", 0, 730, true))).creditValidityDays)
        // Text after the object, or a presentation that is not a string, is refused.
        assertTrue(serverPlanPresentation(plan("a", "GOLD", 30, "{} x")).displayOnly)
        assertTrue(serverPlanPresentation(plan("a", "GOLD", 30, null).put("presentation_json", JSONObject())).displayOnly)
        // An order carries its terms as an object; without one, or display-only, it has none.
        assertNull(serverOrderPresentation(JSONObject()))
        assertEquals(ServerPlanPresentation(), serverOrderPresentation(JSONObject().put("presentation", JSONObject())))
    }

    @Test
    fun selectionFallsBackToASellablePlanAndAnOfferedProvider() {
        val shown = plan("shown", "GOLD", 30, terms("ONE_TIME", "ONCE", 1, displayOnly = true))
        val sellable = plan("sellable", "GOLD", 365, null)
        assertEquals("sellable", membershipSelectedPlan(listOf(shown, sellable), "gone")?.optString("id"))
        assertEquals("shown", membershipSelectedPlan(listOf(shown, sellable), "shown")?.optString("id"))
        assertNull(membershipSelectedPlan(emptyList(), "x"))
        assertEquals("WECHAT", membershipSelectedProvider("ALIPAY", setOf("微信支付")))
        assertEquals("ALIPAY", membershipSelectedProvider("ALIPAY", setOf("微信支付", "支付宝支付")))
        assertEquals("", membershipSelectedProvider("WECHAT", emptySet()))
        // An active member sees the purchase only while choosing a plan, with an open order, or on credits.
        assertFalse(membershipShowsPurchase(activeMember = true, choosingPlan = false, hasPending = false, showCredits = false))
        assertTrue(membershipShowsPurchase(activeMember = true, choosingPlan = false, hasPending = true, showCredits = false))
        assertTrue(membershipShowsPurchase(activeMember = false, choosingPlan = false, hasPending = false, showCredits = false))
    }

    @Test
    fun inboxRowsFallIntoTheirGroupByCategoryOrKind() {
        assertEquals("互动通知", category(JSONObject().put("category", "follow")))
        assertEquals("充值通知", category(JSONObject().put("kind", "CREDITS")))
        assertEquals("创作结果通知", category(JSONObject().put("category", "").put("kind", "TASK")))
        assertEquals("系统通知", category(JSONObject().put("category", "ANNOUNCEMENT")))
    }
}
