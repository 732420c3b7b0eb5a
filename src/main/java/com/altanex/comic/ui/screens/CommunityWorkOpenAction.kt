/*
 * A no-argument callback that passes the held asset's id to onOpenWork each time it is invoked.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.model.LocalAsset

private class CommunityWorkOpenAction(
    private val onOpenWork: (Int) -> Unit,
    private val asset: LocalAsset
) : () -> Unit {
    override fun invoke() = onOpenWork(asset.id)
}
