/*
 * Holds one credit entry for display, with the amount kept as text and a separate positive flag.
 */
package com.altanex.comic.ui.screens

internal data class CreditRecord(
    val title: String,
    val time: String,
    val amount: String,
    val positive: Boolean
)
