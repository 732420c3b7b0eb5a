/*
 * Maps an index to the content type that the given function returns for the item at that index.
 */
package com.altanex.comic.ui.screens

private class ServerCommunityItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
