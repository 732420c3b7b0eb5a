/*
 * Turns an item-based key function into an index-based one by keying items[index]. An out-of-range
 * index throws.
 */
package com.altanex.comic.ui.screens

class ServerCatalogItemsKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
