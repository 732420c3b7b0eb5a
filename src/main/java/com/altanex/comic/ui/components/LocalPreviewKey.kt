/*
 * Cache identity for a preview frame: owner, source fingerprint and branding options.
 */
package com.altanex.comic.ui.components

internal data class LocalPreviewKey(
    val owner: LocalPreviewOwner,
    val source: String,
    val video: Boolean,
    val brand: Boolean,
    val brandVersion: Int = 0,
)
