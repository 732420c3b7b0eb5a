/*
 * Favorite flags of library assets: cloud media rows carry a "favorite" field set on the server
 * through PUT /api/client/media/{id}/favorite; local assets keep theirs in the workspace.
 */
package com.altanex.comic.data

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import org.json.JSONObject

object AssetFavorites {
    /** True when the media row is marked favorite; a null row is not. */
    fun isFavorite(media: JSONObject?): Boolean = media?.optBoolean("favorite") == true

    /** Sets the favorite flag of cloud media [id] on the server and returns the updated row. */
    suspend fun setCloud(server: ServerSession, workspace: LocalWorkspace?, id: String, value: Boolean): JSONObject =
        JSONObject(server.request("/api/client/media/$id/favorite", "PUT", JSONObject().put("enabled", value)))

    /** Sets the favorite flag of a local asset in the workspace. */
    fun setLocal(server: ServerSession, workspace: LocalWorkspace?, asset: LocalAsset, value: Boolean) {
        workspace?.favorite(setOf(asset.id), value)
    }

    /** Flips the favorite flag of cloud media [id] from the state in [media]; returns the updated row. */
    suspend fun toggle(server: ServerSession, workspace: LocalWorkspace?, id: String, media: JSONObject?): JSONObject =
        setCloud(server, workspace, id, !isFavorite(media))
}
