/*
 * Index-based key adapter that returns key applied to items[index].
 */
package com.altanex.comic.ui.screens

private class ServerCreatorItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
