/*
 * Fallback per-item lambda that ignores its argument and returns null.
 */
package com.altanex.comic.ui.screens

/**
 * Default per-item lambda for the grid `items` call: yields null for any item.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
