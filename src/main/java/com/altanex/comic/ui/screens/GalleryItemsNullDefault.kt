/*
 * Singleton function that ignores its argument and always returns null.
 */
package com.altanex.comic.ui.screens

object GalleryItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
