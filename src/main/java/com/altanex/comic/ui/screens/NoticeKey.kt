/*
 * Adapts a two-argument key function to the index-only form lazy lists take.
 */
package com.altanex.comic.ui.screens

internal class NoticeKey(
    private val key: (index: Int, item: Notice) -> Any,
    private val items: List<Notice>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
