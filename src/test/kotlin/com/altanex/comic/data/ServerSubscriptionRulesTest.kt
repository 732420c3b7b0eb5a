/*
 * Checks ServerSubscriptionFlow.validateContract and validateRecord. contract() and record() build
 * a passing monthly contract and its waiting subscription record. Each failing case changes
 * exactly one field, so IllegalStateException can only come from that field.
 */
package com.altanex.comic.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerSubscriptionRulesTest {
    /**
     * Returns a new object on each call; put mutates in place, so one assertion's change cannot
     * reach the next.
     */
    private fun contract() = JSONObject()
        .put("planId", "p1").put("tier", "GOLD").put("title", "连续包月")
        .put("amountCents", 4200).put("creditAmount", 600).put("planVersion", 1)
        .put("periodType", "MONTH").put("period", 1)
        .put("firstPeriodStart", "2024-01-01T00:00:00Z").put("firstRenewalAt", "2024-02-01T00:00:00Z")

    /**
     * Ids are 32 lowercase hex characters, and plan_id matches the embedded contract's planId.
     */
    private fun record() = JSONObject()
        .put("id", "a".repeat(32)).put("initial_payment_id", "b".repeat(32))
        .put("state", "WAITING_INITIAL_PAYMENT").put("cycles", JSONArray())
        .put("plan_id", "p1").put("contract", contract())

    @Test
    fun aCompleteMonthlyContractPassesAndBrokenOnesAreRejected() {
        assertEquals("p1", ServerSubscriptionFlow.validateContract(contract()).getString("planId"))
        // Refused: zero amountCents, a fractional amount, tier FREE, periodType YEAR, and
        // creditAmount given as a string instead of a number.
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateContract(contract().put("amountCents", 0)) }
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateContract(contract().put("amountCents", 9.5)) }
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateContract(contract().put("tier", "FREE")) }
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateContract(contract().put("periodType", "YEAR")) }
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateContract(contract().put("creditAmount", "600")) }
    }

    @Test
    fun recordsNeedHexIdsAKnownStateAndTheirOwnPlan() {
        assertEquals("a".repeat(32), ServerSubscriptionFlow.validateRecord(record()).getString("id"))
        // Refused: a short id, the unknown state PAID, and plan_id p2, which no longer matches the
        // contract.
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateRecord(record().put("id", "short")) }
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateRecord(record().put("state", "PAID")) }
        assertThrows(IllegalStateException::class.java) { ServerSubscriptionFlow.validateRecord(record().put("plan_id", "p2")) }
    }
}
