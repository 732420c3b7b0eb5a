/*
 * Maps a list index to its item's content type through contentType; the index must lie within
 * items.
 */
package com.altanex.comic.ui.screens

class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
