/*
 * Turns a per-item key function into an index lookup; an out-of-range index throws.
 */
package com.altanex.comic.ui.screens

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
