/*
 * Turns a per-item content-type function into one looked up by list position.
 */
package com.altanex.comic.ui.screens

private class ItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
