/*
 * Adapts a span function that works per entry to the grid's span callback, which works by index,
 * by looking the entry up in items. An index outside items throws.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FavoriteItemSpan(
    private val span: (LazyGridItemSpanScope, FavoriteAssetEntry) -> GridItemSpan,
    private val items: List<FavoriteAssetEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
