/*
 * Adapts a per-item key function into a lookup by index over a fixed list; an index outside the
 * list throws.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

class ServerPrivacyRequestItemKey(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
