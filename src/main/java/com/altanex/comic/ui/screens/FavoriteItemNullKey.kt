/*
 * A key function that always returns null, whatever item it receives.
 */
package com.altanex.comic.ui.screens

internal object FavoriteItemNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
