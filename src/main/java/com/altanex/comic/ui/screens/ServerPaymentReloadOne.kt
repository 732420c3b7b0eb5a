/*
 * Refreshes the shared payment entry state quietly, without showing a loading indicator.
 */
package com.altanex.comic.ui.screens

internal class ServerPaymentReloadOne(
    private val state: ServerPaymentEntryState
) {
    suspend operator fun invoke() {
        state.reload(false)
    }
}
