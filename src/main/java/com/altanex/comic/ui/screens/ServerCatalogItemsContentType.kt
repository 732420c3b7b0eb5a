/*
 * Index-based wrapper around an item content-type function. Items that return equal types let the
 * lazy grid reuse each other's layouts.
 */
package com.altanex.comic.ui.screens

class ServerCatalogItemsContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
