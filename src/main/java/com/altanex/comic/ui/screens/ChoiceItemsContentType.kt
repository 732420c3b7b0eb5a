/*
 * Turns an index into contentType(items[index]), the same lookup used for keys.
 */
package com.altanex.comic.ui.screens

import kotlin.jvm.internal.Lambda

class ChoiceItemsContentType(
    internal val contentType: (String) -> Any?,
    internal val items: List<String>,
) : Lambda<Any?>(1), (Any?) -> Any? {

    /**
     * The argument is cast to Number and truncated to Int, so 2.9 reads items[2].
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = contentType(items[index])
}
