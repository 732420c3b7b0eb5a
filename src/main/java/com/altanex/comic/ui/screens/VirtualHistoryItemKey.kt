/*
 * Looks up the item at the index and delegates to the given key function. An out-of-range index
 * throws.
 */
package com.altanex.comic.ui.screens

// Maps a lazy list index to the key of the item at that index.
class VirtualHistoryItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
