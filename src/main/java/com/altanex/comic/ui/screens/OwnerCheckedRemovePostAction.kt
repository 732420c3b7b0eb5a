/*
 * Starts removal of a post by storing its id in removingPost once ownerCurrent confirms the
 * captured session. getString throws JSONException when the post has no "id" key.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

import org.json.JSONObject

internal class RemovePostAction(
    private val post: JSONObject,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val removingPost: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (ownerCurrent(origin, server, account, epoch)) removingPost.value = post.getString("id")
    }
}
