/*
 * Polls a payment entry every five seconds for as long as the coroutine is active. It skips a
 * round while the entry is busy. After a successful reconcile it refreshes the entry. Other errors
 * are swallowed.
 */
package com.altanex.comic.ui.screens

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.pollServerPaymentEntry(entry: ServerPaymentEntryState) {
    while (isActive) {
        delay(5_000)
        if (!entry.busy) {
            try {
                if (entry.reconcileOriginal()) {
                    entry.refreshAfterPaid()
                }
            } catch (exception: CancellationException) {
                // Rethrown so that cancelling the scope ends the loop instead of being swallowed
                // by the catch below.
                throw exception
            } catch (_: Exception) {
                // Failures are ignored; the next interval tries again.
            }
        }
    }
}
