/*
 * Triggers a background reload of the payment entry state without any loading indicator.
 */
package com.altanex.comic.ui.screens

internal class ServerPaymentReloadThree(
    private val state: ServerPaymentEntryState
) {
    suspend operator fun invoke() {
        state.reload(false)
    }
}
