/*
 * Adapts a span lambda that takes an item into a grid span function that takes an index, looking
 * up the item in items.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemsSpanFunction<T>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the receiver of span, and an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span.invoke(scope, items[index])
}
