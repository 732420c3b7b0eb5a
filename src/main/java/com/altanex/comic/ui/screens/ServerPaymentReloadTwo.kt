/*
 * Quietly reloads the shared payment entry state, with its loading indicator suppressed.
 */
package com.altanex.comic.ui.screens

internal class ServerPaymentReloadTwo(
    private val state: ServerPaymentEntryState
) {
    suspend operator fun invoke() {
        state.reload(false)
    }
}
