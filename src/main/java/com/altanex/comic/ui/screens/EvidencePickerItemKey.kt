/*
 * Adapts an item-based key function to an index-based one by looking up items[index].
 */
package com.altanex.comic.ui.screens

private class EvidencePickerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
