/*
 * Click callback that passes the post's "id" to onOpenWork; JSONObject.getString throws if that
 * key is missing.
 */
package com.altanex.comic.ui.screens

import kotlin.Unit

import org.json.JSONObject

private class OpenPostAction(
    private val onOpenWork: (String) -> Unit,
    private val post: JSONObject,
) : () -> Unit {
    override fun invoke() = onOpenWork(post.getString("id"))
}
