/*
 * Returns null for every index, but an index outside items still throws on the lookup.
 */
package com.altanex.comic.ui.screens

class CommunityItemsContentType(
    private val items: List<Any>
) : Function1<Int, Any?> {
    // The item is looked up, but no content type is set for it.
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
