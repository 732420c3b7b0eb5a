/*
 * Flips the favorite flag of one media item on the server, then updates the in-memory media JSON
 * and notifies the caller. The server call comes first, and the owner check runs before any local
 * state changes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import org.json.JSONObject

internal suspend fun toggleFavorite(
    server: ServerSession,
    workspace: LocalWorkspace,
    id: String?,
    onFavoriteChanged: ((JSONObject) -> Unit)?,
    onChanged: () -> Unit,
    media: MutableState<JSONObject>,
    origin: String,
    account: String,
    epoch: Long,
) {
    // The new value is the inverse of what the cached JSON holds, so an item marked false is sent
    // as true.
    val next = !AssetFavorites.isFavorite(media.value)
    AssetFavorites.setCloud(server, workspace, id!!, next)
    // Stop here if the session owner changed while the request was running.
    checkOwner(server, origin, account, epoch)
    // A copy is assigned rather than the old object being mutated, so readers of the state see a
    // new value.
    val updated = JSONObject(media.value.toString())
    updated.put("favorite", next)
    media.value = updated
    // Only one callback runs: the specific one gets the updated JSON, and otherwise the general
    // change callback runs.
    if (onFavoriteChanged != null) onFavoriteChanged(media.value) else onChanged()
}
