/*
 * Flips the user's follow on a creator through the server, then reloads that creator's profile
 * state so the screen shows the change.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject

internal suspend fun followAndReload(
    session: ServerSession,
    id: String,
    u: JSONObject,
    profileReads: Mutex,
    readCache: ServerReadCache,
    readKey: String,
    sharing: MutableState<JSONObject?>,
    user: MutableState<JSONObject?>,
    likes: MutableState<List<JSONObject>>,
    allowReshare: MutableState<Boolean>,
    publicLikes: MutableState<Boolean>
) {
    // Sends the inverse of the current "following" flag. A missing flag counts as false, so it
    // follows.
    session.request("/api/client/relations/$id/FOLLOW", "PUT", JSONObject().put("enabled", !u.optBoolean("following")))
    reloadCreator(profileReads, session, id, readCache, readKey, sharing, user, likes, allowReshare, publicLikes)
}
