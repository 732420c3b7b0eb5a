/*
 * Key selector that returns null for every item, whatever its value.
 */
package com.altanex.comic.ui.screens

private data object ItemsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
