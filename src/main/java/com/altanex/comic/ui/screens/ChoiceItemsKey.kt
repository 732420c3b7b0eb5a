/*
 * Turns an index into key(items[index]); an index outside items throws.
 */
package com.altanex.comic.ui.screens

import kotlin.jvm.internal.Lambda

class ChoiceItemsKey(
    internal val key: (String) -> Any?,
    internal val items: List<String>,
) : Lambda<Any?>(1), (Any?) -> Any? {

    /**
     * The untyped argument must be a Number, or the cast throws.
     */
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    fun invoke(index: Int): Any? = key(items[index])
}
