/*
 * Looks up the entry of items at the given index and returns contentType's result for that entry,
 * which may be null.
 */
package com.altanex.comic.ui.screens

internal class HelpCenterContentType(
    private val contentType: (Int) -> Any?,
    private val items: List<Int>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
