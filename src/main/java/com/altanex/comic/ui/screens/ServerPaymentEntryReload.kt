/*
 * Reloads a payment entry by calling its reload with false.
 */
package com.altanex.comic.ui.screens

internal suspend fun reloadServerPaymentEntry(entry: ServerPaymentEntryState) {
    entry.reload(false)
}
