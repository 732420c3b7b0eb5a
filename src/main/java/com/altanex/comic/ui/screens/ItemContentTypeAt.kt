/*
 * Maps a grid index to its item's content type through the captured list.
 */
package com.altanex.comic.ui.screens

/** Content type: delegate to the user [contentType] over the item at index `i`. */
internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
