/*
 * Turns an item-based grid span lambda into an index-based one over a captured list.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Item span: slot `i` → the `span` lambda applied to `(scope, items[i])`. */
internal class ItemSpanAt(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the span lambda's receiver, and i must index items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span.invoke(scope, items[i])
}
