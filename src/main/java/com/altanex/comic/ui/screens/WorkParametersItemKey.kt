/*
 * Looks up items[index] and passes it to the key function; an index outside items throws from
 * List.get.
 */
package com.altanex.comic.ui.screens

// Maps a list index to the key of the item at that index.
class WorkParametersItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item: Any? = items[index]
        return key(item)
    }
}
