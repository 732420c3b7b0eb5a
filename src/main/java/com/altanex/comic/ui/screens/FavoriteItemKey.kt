/*
 * Maps a grid index to the key of its entry, using the supplied key function.
 */
package com.altanex.comic.ui.screens

internal class FavoriteItemKey(
    private val key: (FavoriteAssetEntry) -> Any,
    private val items: List<FavoriteAssetEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
