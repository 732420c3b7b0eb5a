/*
 * Adapts a per-item key function to index-based lookup into items.
 */
package com.altanex.comic.ui.screens

private class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
