/*
 * Content-type function that gives every lazy list item null.
 */
package com.altanex.comic.ui.screens

private object NoItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
