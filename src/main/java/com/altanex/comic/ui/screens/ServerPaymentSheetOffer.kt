/*
 * Holds, as one immutable value, the state a payment sheet renders: selected plan, provider,
 * agreement, action text and payment methods.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

/**
 * display and chosen may be null, and paymentMethods, being a Set, holds no duplicates.
 */
data class ServerPaymentSheetOffer(
    val display: MembershipDisplaySnapshot?,
    val chosen: JSONObject?,
    val selected: String,
    val provider: String,
    val agreementAccepted: Boolean,
    val purchaseSnapshot: String,
    val actionText: String,
    val canPay: Boolean,
    val paymentLabel: String,
    val paymentMethods: Set<String>,
    val methodsKnown: Boolean,
    val purchaseAgreement: String,
    val newPurchaseAvailable: Boolean,
    val hasPending: Boolean,
)
