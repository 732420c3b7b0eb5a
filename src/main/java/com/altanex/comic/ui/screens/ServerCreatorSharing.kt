/*
 * Fetches a creator's sharing settings for id. Only if manage-share is still open and ownerCurrent
 * accepts readCache does it copy the result and its two flags into the shared states.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun loadCreatorSharing(
    server: ServerSession,
    id: String,
    manageShare: MutableState<Boolean>,
    readCache: ServerReadCache,
    sharing: MutableState<JSONObject?>,
    allowReshare: MutableState<Boolean>,
    publicLikes: MutableState<Boolean>,
) {
    val current = server.creatorSharing(id)
    // The check runs after the fetch returns, so a result that arrives after manageShare was
    // cleared is dropped and no state changes.
    if (manageShare.value && ownerCurrent(readCache)) {
        sharing.value = current
        // getBoolean throws JSONException when a key is missing or is not a boolean; because
        // sharing is set first, it would already hold the new object.
        allowReshare.value = current.getBoolean("allowProfileReshare")
        publicLikes.value = current.getBoolean("publicLikes")
    }
}
