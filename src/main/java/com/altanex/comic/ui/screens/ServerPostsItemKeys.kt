/*
 * Maps a grid index to its item's key using the supplied key function.
 */
package com.altanex.comic.ui.screens

import kotlin.jvm.functions.Function1

class ServerPostsItemKeys(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
