/*
 * Returns null for every item, so all of the grid's items share one content type.
 */
package com.altanex.comic.ui.screens

private object ServerLibraryNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
