/*
 * Maps a list index to that item's content type, which may be null.
 */
package com.altanex.comic.ui.screens

private class GenerationHistoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
