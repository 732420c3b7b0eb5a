package com.altanex.comic.ui.screens

/**
 * Turns an index into a key by applying key to the item at that index.
 */
private class ServerRecordsItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
