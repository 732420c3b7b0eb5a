/*
 * Checks the membership catalog and the payment status helpers only through what they return: tier
 * codes turned into display names and ranks, plan titles and plan lists, payment status labels,
 * when an order may be closed, and which strings count as order ids.
 */
package com.altanex.comic.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MembershipRulesTest {
    @Test
    fun tierCodesNormalizeAndUnknownTiersFallBackToGold() {
        assertEquals("黄金会员", MembershipCatalog.normalize("PRO"))
        assertEquals("铂金会员", MembershipCatalog.normalize("STUDIO"))
        assertEquals("黑金会员", MembershipCatalog.normalize("BLACK"))
        // FREE normalizes to the same gold name as PRO, and DIAMOND at the end of this test has no
        // plans at all.
        assertEquals("黄金会员", MembershipCatalog.normalize("FREE"))
        assertEquals(1, MembershipCatalog.rank("PLATINUM"))
        assertEquals("每月(连续包月)", MembershipCatalog.canonicalPlanTitle("连续包月"))
        assertEquals(4, MembershipCatalog.plans("GOLD").size)
        assertTrue(MembershipCatalog.plans("DIAMOND").isEmpty())
    }

    @Test
    fun onlyPendingOrdersCloseAndOnlyFullHexIdsAreOrderIds() {
        // With the second argument, a PENDING order is labelled as closing, while a PAID order
        // with the same argument keeps its paid label.
        assertEquals("关闭中", PaymentStatusLabels.label("PENDING", "REQUESTED"))
        assertEquals("已支付", PaymentStatusLabels.label("PAID", "REQUESTED"))
        assertEquals("状态待确认", PaymentStatusLabels.label("UNPAID"))
        // Closing needs both a PENDING status and a true flag; each of the next two cases drops
        // one of the two.
        assertTrue(PaymentStatusLabels.mayClose("PENDING", true))
        assertFalse(PaymentStatusLabels.mayClose("PAID", true))
        assertFalse(PaymentStatusLabels.mayClose("PENDING", false))
        // An id is accepted as 32 lowercase hex characters; uppercase letters or a leading space
        // are refused, so the check neither trims nor folds case.
        assertTrue(PaymentStatusLabels.validOrderId("0123456789abcdef0123456789abcdef"))
        assertFalse(PaymentStatusLabels.validOrderId("0123456789ABCDEF0123456789ABCDEF"))
        assertFalse(PaymentStatusLabels.validOrderId(" 0123456789abcdef0123456789abcdef"))
        assertEquals("退款状态待核对", PaymentStatusLabels.refund("LOST"))
    }
}
