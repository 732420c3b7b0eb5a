/*
 * Applies the key function to the item at a given index, and an out-of-range index throws.
 */
package com.altanex.comic.ui.screens

class ServerTemplatesItemKey<T>(private val key: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.key(this.items[index])
    }
}
