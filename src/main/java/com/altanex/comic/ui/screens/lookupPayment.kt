/*
 * Checks the typed order number and fetches that payment's lifecycle record from the server into
 * the entry state.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.PaymentStatusLabels
import org.json.JSONObject

internal suspend fun ServerPaymentEntryState.lookupPayment() {
    val orderId = lookupId.trim()
    // The trimmed id, not the raw input, is both validated and placed in the request path, so an
    // invalid id throws before any request.
    if (!PaymentStatusLabels.validOrderId(orderId)) {
        throw IllegalArgumentException("请输入完整的 32 位订单编号")
    }
    // getJSONObject throws if the response has no "payment" object, leaving lookupRecord
    // unchanged.
    lookupRecord = JSONObject(accountRequest("/api/client/payments/$orderId/lifecycle")).getJSONObject("payment")
}
