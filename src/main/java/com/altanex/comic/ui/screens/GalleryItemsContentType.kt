/*
 * Turns an index into a content type by applying contentType to items[index]; the index must lie
 * within the list.
 */
package com.altanex.comic.ui.screens

class GalleryItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
