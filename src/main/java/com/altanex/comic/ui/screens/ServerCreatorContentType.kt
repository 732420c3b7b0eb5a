/*
 * Adapts a per-item contentType lambda into an index-based one by looking up items[index].
 */
package com.altanex.comic.ui.screens

private class ServerCreatorContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
