/*
 * Turns a lazy-list index into a content type by applying the supplied function to the item at
 * that index.
 */
package com.altanex.comic.ui.screens

private class ServerRecordsContentType(private val contentType: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
