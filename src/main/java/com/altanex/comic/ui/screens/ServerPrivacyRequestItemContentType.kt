/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list, passing a null
 * result through unchanged.
 */
package com.altanex.comic.ui.screens

import org.json.JSONObject

class ServerPrivacyRequestItemContentType(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
