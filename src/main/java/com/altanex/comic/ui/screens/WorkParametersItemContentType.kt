/*
 * Reads items[index] and applies contentType. For example, paired with
 * WorkParametersDefaultContentType it returns null for every valid index.
 */
package com.altanex.comic.ui.screens

// Maps a list index to the content type of the item at that index.
class WorkParametersItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item: Any? = items[index]
        return contentType(item)
    }
}
