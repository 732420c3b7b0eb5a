package com.altanex.comic.ui.screens

/**
 * Resolves an index to a key through key(items[index]); an out-of-range index throws.
 */
private class ServerRecordsItemKeyAlt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
