/*
 * Click callback that stores the post's "id" in removeId. Composables that read that state then
 * recompose with the pending id.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.MutableState

import kotlin.Unit

import org.json.JSONObject

private class RemovePostAction(
    private val post: JSONObject,
    private val removeId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        removeId.value = post.getString("id")
    }
}
