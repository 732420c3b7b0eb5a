/*
 * Gives the posts grid a null content type for every index, so all items share one type.
 */
package com.altanex.comic.ui.screens

import kotlin.jvm.functions.Function1

class ServerPostsItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    // Items carry no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
