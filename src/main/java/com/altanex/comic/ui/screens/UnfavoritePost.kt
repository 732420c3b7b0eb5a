/*
 * Turns off a post's FAVORITE reaction on the server, then removes that post from the paged rows.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

private suspend fun unfavoritePost(
    id: String,
    server: ServerSession,
    posts: ServerPagedRows,
    origin: String,
    account: String,
    epoch: Long,
) {
    // The id goes into the request path, so only plain id characters are accepted.
    require(Regex("[A-Za-z0-9-]{1,36}").matches(id))
    // The PUT sends enabled set to false, and the steps below run only after it returns.
    server.request(
        "/api/client/posts/$id/reactions/FAVORITE",
        "PUT",
        JSONObject().put("enabled", false),
    )
    // The owner check comes after the suspended request, so the row removal depends on the
    // captured session still holding once the call completes.
    checkOwner(server, origin, account, epoch)
    posts.removeRows { it.optString("id") == id }
}
