/*
 * Maps an index to its item's content type, which may be null.
 */
package com.altanex.comic.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
