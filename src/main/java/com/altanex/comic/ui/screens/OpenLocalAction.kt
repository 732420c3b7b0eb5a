/*
 * Opens a local asset from the favorites list, first setting its local favorite flag when the
 * cloud copy is favorited.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace

private class OpenLocalAction(
    private val entry: FavoriteAssetEntry,
    private val local: LocalAsset,
    private val workspace: LocalWorkspace,
    private val onOpenLocal: (Int) -> Unit,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
) : () -> Unit {
    override fun invoke() {
        // If the captured origin, server, account and epoch no longer pass ownerCurrent, a stale
        // tap neither writes to the workspace nor opens anything.
        if (!ownerCurrent(origin, server, account, epoch)) return
        // Mirror a cloud favorite onto the local asset before opening it.
        if (entry.cloud?.let { AssetFavorites.isFavorite(it) } == true &&
            !local.favorite
        ) workspace.favorite(
            setOf(local.id),
            true
        )
        // Opening happens whether or not mirroring was needed. A null cloud entry makes the let
        // yield null, which is not equal to true, so no favorite write occurs.
        onOpenLocal(local.id)
    }
}
