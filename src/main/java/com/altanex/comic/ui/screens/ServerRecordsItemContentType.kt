package com.altanex.comic.ui.screens

/**
 * Resolves an index to a content type through contentType(items[index]), which may return null.
 */
private class ServerRecordsItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
