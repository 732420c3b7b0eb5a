/*
 * Maps a lazy-list index to a key by applying the key function to the item at that index.
 */
package com.altanex.comic.ui.screens

private class ServerCommunityItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
