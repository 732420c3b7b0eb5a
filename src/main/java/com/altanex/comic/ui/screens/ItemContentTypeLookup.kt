/*
 * Applies contentType to items[index], which gives the lazy list a content type for each index. An
 * index outside items throws.
 */
package com.altanex.comic.ui.screens

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    public override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
