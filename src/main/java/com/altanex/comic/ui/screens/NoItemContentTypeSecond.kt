/*
 * Content-type function that returns null, so all items share one type.
 */
package com.altanex.comic.ui.screens

private object NoItemContentTypeSecond : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
