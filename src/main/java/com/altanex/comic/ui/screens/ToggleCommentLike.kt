/*
 * Flips a comment's like on the server and copies the returned flag and count into the pager row
 * with that id.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession
import org.json.JSONObject

internal suspend fun toggleCommentLike(server: ServerSession, comment: JSONObject, commentPager: ServerPagedRows) {
    // Sends the opposite of the local flag, so a missing "liked" value counts as false and asks to
    // enable the like.
    val next = JSONObject(server.request("/api/client/comments/${comment.getString("id")}/like", "PUT", JSONObject().put("enabled", !comment.optBoolean("liked"))))
    commentPager.updateRow(comment.getString("id")) {
        it.put("liked", next.optBoolean("liked")).put("likes", next.optLong("likes"))
    }
}
