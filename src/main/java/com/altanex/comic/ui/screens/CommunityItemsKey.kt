/*
 * Maps a list index to a key by applying key to that item.
 */
package com.altanex.comic.ui.screens

class CommunityItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])

}
