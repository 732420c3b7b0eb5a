/*
 * Returns the content type for the item at an index by applying contentType to it.
 */
package com.altanex.comic.ui.screens

internal class ServerConnectionsItemContentType(
    private val contentType: (ServerRelationItem) -> Any?,
    private val items: List<ServerRelationItem>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // The result may be null, and an index outside items throws.
        return contentType(items[index])
    }
}
