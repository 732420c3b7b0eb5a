/*
 * Turns a list index into a row key by giving the key function both the index and the item at that
 * index.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

class ServerCommunityIndexedKey(
    private val key: Function2<Int, JSONObject, String>,
    private val items: List<JSONObject>,
) : Function1<Int, String> {
    override fun invoke(index: Int): String = key(index, items[index])
}
