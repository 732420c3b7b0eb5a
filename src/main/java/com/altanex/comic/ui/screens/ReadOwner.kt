/*
 * Bundles origin, account and epoch; data-class equality requires all three to match.
 */
package com.altanex.comic.ui.screens

internal data class ReadOwner(
    val origin: String,
    val account: String,
    val epoch: Long,
)
