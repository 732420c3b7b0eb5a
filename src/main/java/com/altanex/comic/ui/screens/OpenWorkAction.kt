/*
 * Callable that opens a post's work by passing the post's "id" to onOpenWork.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

private class OpenWorkAction(
    private val onOpenWork: (String) -> Unit,
    private val post: JSONObject
) : () -> Unit {
    override fun invoke() = onOpenWork(post.getString("id"))
}
