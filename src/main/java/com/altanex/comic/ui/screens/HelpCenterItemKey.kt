/*
 * Looks up the entry of items at the given index and returns key's result for that entry.
 */
package com.altanex.comic.ui.screens

internal class HelpCenterItemKey(
    private val key: (Int) -> Any,
    private val items: List<Int>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
