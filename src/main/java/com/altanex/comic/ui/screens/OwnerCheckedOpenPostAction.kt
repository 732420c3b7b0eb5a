/*
 * Opens a post by passing its "id" string to onOpenPost, but only while the captured owner still
 * passes ownerCurrent. getString throws if the post has no id.
 */
package com.altanex.comic.ui.screens

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

internal class OpenPostAction(
    private val onOpenPost: (String) -> Unit,
    private val post: JSONObject,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
) : () -> Unit {
    override fun invoke() {
        if (ownerCurrent(origin, server, account, epoch)) onOpenPost(post.getString("id"))
    }
}
