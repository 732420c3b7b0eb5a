/*
 * Adapts a key function that takes an index and an item into one that takes only the index,
 * looking the item up in items.
 */
package com.altanex.comic.ui.screens

private class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
