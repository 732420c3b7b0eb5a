/*
 * Adapts a per-item content-type function to index-based lookup into items.
 */
package com.altanex.comic.ui.screens

private class IndexedItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
