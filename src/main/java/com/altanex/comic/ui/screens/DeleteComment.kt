/*
 * Deletes a comment on the server, then drops it and its direct replies from the loaded rows,
 * clears a reply target that pointed at it, raises the deletion feedback, refreshes the rows and
 * reloads the post. Every step after the request is local, and each one depends on the request
 * returning without throwing.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession
import com.altanex.comic.model.LocalAsset
import org.json.JSONObject

private suspend fun deleteComment(
    server: ServerSession,
    comment: JSONObject,
    rows: ServerPagedRows,
    parent: MutableState<String>,
    replyName: MutableState<String>,
    commentDeletedFeedback: MutableState<Boolean>,
    id: String,
    readCache: ServerReadCache,
    readKey: String,
    post: MutableState<JSONObject?>,
    detailUnavailable: MutableState<Boolean>,
    playableAsset: MutableState<LocalAsset?>,
    fullVideo: MutableState<Boolean>,
    fullImage: MutableState<Boolean>,
    showComments: MutableState<Boolean>,
    showDescription: MutableState<Boolean>,
    showShare: MutableState<Boolean>,
    share: MutableState<String>,
    token: MutableState<String>,
    showMenu: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    reportId: MutableState<String?>,
    exportAsset: MutableState<Pair<LocalAsset, String>?>
) {
    // The server call comes first, so if it throws, no row and no reply state is touched.
    server.request("/api/client/comments/${comment.getString("id")}", "DELETE")
    // Drop the comment together with its replies
    rows.removeRows { it.optString("id") == comment.getString("id") || it.optString("parent_id") == comment.getString("id") }
    // The reply target and its shown name are cleared together so they stay in step once their
    // parent is gone.
    if (parent.value == comment.getString("id")) {
        parent.value = ""
        replyName.value = ""
    }
    commentDeletedFeedback.value = true
    rows.refreshLoaded()
    // Reloads the post with the same state holders the screen uses, after the local removal has
    // been applied.
    load(server, id, readCache, readKey, post, detailUnavailable, rows, playableAsset, fullVideo, fullImage, showComments, showDescription, showShare, share, token, showMenu, deleting, reportId, exportAsset)
}
