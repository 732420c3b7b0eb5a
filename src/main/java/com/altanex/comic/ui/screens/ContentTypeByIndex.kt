/*
 * Adapts a per-item content-type function into a position-based lookup over a fixed list.
 */
package com.altanex.comic.ui.screens

private class ContentTypeByIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = contentType(items[position])
}
