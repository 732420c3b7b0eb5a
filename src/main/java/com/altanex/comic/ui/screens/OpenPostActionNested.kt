/*
 * When invoked, it hands the post's "id" string to onOpenWork; getString throws if the key is
 * absent.
 */
package com.altanex.comic.ui.screens

import kotlin.Unit

import org.json.JSONObject

private class OpenPostActionNested(
    private val onOpenWork: (String) -> Unit,
    private val post: JSONObject,
) : () -> Unit {
    override fun invoke() = onOpenWork(post.getString("id"))
}
