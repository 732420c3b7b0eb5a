/*
 * Ignores its argument and yields null for every item.
 */
package com.altanex.comic.ui.screens

// Default content type for list items: none.
object WorkParametersDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
