/*
 * A content-type lookup by index that returns null for every valid index.
 */
package com.altanex.comic.ui.screens

private class ItemsIndexedContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
