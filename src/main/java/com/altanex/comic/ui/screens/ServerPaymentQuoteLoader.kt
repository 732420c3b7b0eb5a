/*
 * Requests a subscription quote for the selected plan and clears any previous agreement, so the
 * user must accept the new quote.
 */
package com.altanex.comic.ui.screens

internal class ServerPaymentQuoteLoader(
    private val autoAvailable: Boolean,
    private val state: ServerPaymentEntryState,
    private val selected: String
) {
    suspend operator fun invoke() {
        // Throws IllegalStateException unless auto-renewal is available, the state is fresh for
        // this entry and no load is running.
        check(autoAvailable && state.freshForEntry && !state.loading) { "请先重新确认自动续费方案" }
        state.subscriptionQuote = state.subscriptions.quote(selected)
        state.subscriptionAgreed = false
    }
}
