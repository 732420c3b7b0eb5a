/*
 * Turns a list index into a string key by applying key to that item.
 */
package com.altanex.comic.ui.screens

internal class ServerConnectionsItemKey(
    private val key: (ServerRelationItem) -> String,
    private val items: List<ServerRelationItem>
) : Function1<Int, String> {

    override fun invoke(index: Int): String {
        // An index outside items throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
