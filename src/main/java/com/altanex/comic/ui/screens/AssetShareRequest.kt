/*
 * Carries the share target, account owner and session epoch needed to share an asset.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.media.ExportAccountIdentity

internal data class AssetShareRequest(
    val timeline: Boolean?,
    val targetPackage: String?,
    val owner: ExportAccountIdentity,
    val sessionEpoch: Long,
)
