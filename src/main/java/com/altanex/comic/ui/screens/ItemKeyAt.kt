/*
 * Adapts an item-based key function into an index-based one over a fixed list.
 */
package com.altanex.comic.ui.screens

/** Item key: delegate to the user [key] for the item at index `i`. */
internal class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
