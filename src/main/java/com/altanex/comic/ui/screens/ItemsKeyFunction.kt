/*
 * Turns a list index into a key by applying key to items[index].
 */
package com.altanex.comic.ui.screens

class ItemsKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
