/*
 * Maps a list index to its item's content type, which may be null.
 */
package com.altanex.comic.ui.screens

class ItemsContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
