/*
 * Supplies the content type for each row of a lazy list of JSON items.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

class ServerCommunityIndexedNoKey(
    private val items: List<JSONObject>,
) : Function1<Int, Nothing?> {
    // Every row shares the same (null) content type.
    override fun invoke(index: Int): Nothing? {
        // The lookup still throws on an out-of-range index.
        items[index]
        return null
    }
}
