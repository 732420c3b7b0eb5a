/*
 * Flips the FAVORITE reaction on a post and then reloads the post through load, so the screen
 * shows what the server now holds. The request sets an explicit enabled flag with PUT instead of
 * toggling on the server side.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

private suspend fun toggleFavorite(
    server: ServerSession,
    id: String,
    reactions: List<String>,
    readCache: ServerReadCache,
    readKey: String,
    post: MutableState<JSONObject?>,
    detailUnavailable: MutableState<Boolean>,
    commentPager: ServerPagedRows,
    playableAsset: MutableState<LocalAsset?>,
    fullVideo: MutableState<Boolean>,
    fullImage: MutableState<Boolean>,
    showComments: MutableState<Boolean>,
    showDescription: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    share: MutableState<String?>,
    token: MutableState<String?>,
    showMenu: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    reportId: MutableState<String?>,
    exportAsset: MutableState<Pair<LocalAsset, String>?>,
) {
    // The new value is the opposite of the current one. A reactions list that contains FAVORITE
    // gives false, and one without it, including an empty list, gives true.
    val favorite = !reactions.contains("FAVORITE")
    server.request("/api/client/posts/$id/reactions/FAVORITE", "PUT", JSONObject().put("enabled", favorite))
    // Runs only after the PUT returns, so the reload sees the updated reaction. All state holders
    // pass through unchanged.
    load(
        server,
        id,
        readCache,
        readKey,
        post,
        detailUnavailable,
        commentPager,
        playableAsset,
        fullVideo,
        fullImage,
        showComments,
        showDescription,
        showShare,
        share,
        token,
        showMenu,
        deleting,
        reportId,
        exportAsset,
    )
}
