/*
 * Removes each chosen favorite on the server and from the loaded lists, then clears the selection.
 * A post favorite gets its FAVORITE reaction disabled and its row dropped from posts; others are
 * unfavorited locally or in the cloud through AssetFavorites.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalWorkspace
import org.json.JSONObject

internal suspend fun syncLibraryFavorites(
    chosen: List<LibraryFavorite>,
    session: ServerSession,
    posts: ServerPagedRows,
    workspace: LocalWorkspace?,
    media: ServerPagedRows,
    owner: String,
    selected: MutableState<List<String>>,
) {
    chosen.forEach { favorite ->
        checkOwner(owner, session)
        val post = favorite.post
        if (post != null) {
            val id = post.getString("id")
            session.request(
                "/api/client/posts/$id/reactions/FAVORITE",
                "PUT",
                JSONObject().put("enabled", false),
            )
            // Checked again after the network call, so the row is dropped only if checkOwner still
            // passes.
            checkOwner(owner, session)
            posts.removeRows { row -> row.optString("id") == id }
        } else if (favorite.local != null) AssetFavorites.setLocal(session, workspace, favorite.local!!, false)
        else AssetFavorites.setCloud(session, workspace, favorite.mediaId, false)
        // Runs after any branch, so a favorite carrying an asset and media id also leaves media.
        if (favorite.asset != null && favorite.mediaId.isNotBlank()) {
            media.removeRows { row -> row.optString("id") == favorite.mediaId }
        }
    }
    // Reached only if every item finished; an exception mid-loop leaves the selection unchanged.
    selected.value = emptyList()
}
