/*
 * Applies key to items[index], which turns a per-item key function into an index-based one.
 */
package com.altanex.comic.ui.screens

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
