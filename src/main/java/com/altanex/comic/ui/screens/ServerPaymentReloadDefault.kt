/*
 * Reloads the payment entry state using reload's default loading behaviour.
 */
package com.altanex.comic.ui.screens

internal class ServerPaymentReloadDefault(
    private val state: ServerPaymentEntryState
) {
    suspend operator fun invoke() {
        state.reload()
    }
}
