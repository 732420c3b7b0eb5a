/*
 * Deletes the post with this id through a DELETE request, then calls onBack once the request
 * returns without throwing.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

internal class PostDeleteAction(
    private val server: ServerSession,
    private val id: String,
    private val onBack: () -> Unit,
) {
    suspend operator fun invoke() {
        server.request(path = "/api/client/posts/$id", method = "DELETE")
        onBack()
    }
}
