/*
 * The steps the payment screen runs through ServerPaymentEntryState.action: look up an order by
 * id, reload after leaving a sub-page, refresh the order list, retry a failed plan read, and load
 * the quote that opens the auto-renew sign-up.
 */
package com.altanex.comic.ui.screens

internal suspend fun ServerPaymentEntryState.lookup() = lookupPayment()

internal suspend fun ServerPaymentEntryState.cleanup() = reloadContent()

internal suspend fun ServerPaymentEntryState.refresh() = reload()

internal suspend fun ServerPaymentEntryState.retry() = ServerPaymentReloadWithMessage(this)(scope)

internal suspend fun ServerPaymentEntryState.prepareSubscription(available: Boolean, planId: String) =
    ServerPaymentQuoteLoader(available, this, planId)()
