/*
 * Sends a PUT that enables a FOLLOW relation for the item's user_id. Only when
 * ownerCurrent(readCache) returns true does it store an updated post in the shown state and in the
 * cache, then set followConfirmed.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

private class FollowUserAction(
    private val server: ServerSession,
    private val item: JSONObject,
    private val readCache: ServerReadCache,
    private val readKey: String,
    private val post: androidx.compose.runtime.MutableState<JSONObject>,
    private val followConfirmed: androidx.compose.runtime.MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        server.request(
            "/api/client/relations/${item.getString("user_id")}/FOLLOW",
            "PUT",
            JSONObject().put("enabled", true),
        )
        if (ownerCurrent(readCache)) {
            // Reparses the JSON text to make a copy, so the item passed in stays unchanged and
            // only the copy gets following=true.
            val updated = JSONObject(item.toString()).put("following", true)
            post.value = updated
            readCache.saveObject(readKey, updated)
            followConfirmed.value = true
        }
    }
}
