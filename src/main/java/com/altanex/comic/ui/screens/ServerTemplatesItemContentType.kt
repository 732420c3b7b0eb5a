/*
 * Applies the content-type function to the item at a given index, so index-based callers get each
 * item's type.
 */
package com.altanex.comic.ui.screens

class ServerTemplatesItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
