/*
 * Unfavorites an entry through AssetFavorites, then drops its row from the paged list when the
 * entry came from server media.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace

internal suspend fun removeFavoriteEntry(
    entry: FavoriteAssetEntry,
    server: ServerSession,
    workspace: LocalWorkspace,
    rows: ServerPagedRows,
) {
    val local = entry.local
    // A local asset takes precedence. Otherwise the entry must carry a cloud object, or the !!
    // throws.
    if (local != null) AssetFavorites.setLocal(server, workspace, local, false)
    else AssetFavorites.setCloud(server, workspace, entry.cloud!!.getString("id"), false)
    // For the key "media:42", rows whose id is "42" are removed. Keys without the prefix leave
    // rows untouched.
    if (entry.key.startsWith("media:")) rows.removeRows { row ->
        row.optString("id") == entry.key.removePrefix("media:")
    }
}
