/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.altanex.comic.ui.screens

private class ServerLibraryContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
