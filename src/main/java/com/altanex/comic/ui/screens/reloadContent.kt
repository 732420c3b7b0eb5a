/*
 * Suspending wrapper that only delegates to the state's reload.
 */
package com.altanex.comic.ui.screens

internal suspend fun ServerPaymentEntryState.reloadContent() {
    reload()
}
