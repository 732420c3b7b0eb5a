/*
 * Returns null for every item, which puts all grid items in one content type.
 */
package com.altanex.comic.ui.screens

object ServerCatalogItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
