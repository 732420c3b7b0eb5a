/*
 * Does the same lookup as VirtualHistoryItemKey but delegates to the content type function.
 * Out-of-range indexes throw.
 */
package com.altanex.comic.ui.screens

// Maps a lazy list index to the content type of the item at that index.
class VirtualHistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
