/*
 * Identifies whose session a cached preview belongs to: server origin, account and cache epoch.
 */
package com.altanex.comic.ui.components

internal data class LocalPreviewOwner(
    val origin: String,
    val account: String,
    val epoch: Long,
)
