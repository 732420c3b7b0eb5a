/*
 * Renders the credit top bar and opens the on-screen credit details when the caller supplies no
 * handler.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable

@Composable
internal fun CreditTopBarItem(
    onBack: () -> Unit,
    onCreditDetails: (() -> Unit)?,
    state: ServerPaymentEntryState
) {
    // A caller's handler takes precedence; only a null one falls back to setting
    // showCreditDetails.
    val openDetails = onCreditDetails ?: {
        state.showCreditDetails = true
    }
    ServerCreditTopBar(
        onBack = onBack,
        onDetails = openDetails
    )
}
