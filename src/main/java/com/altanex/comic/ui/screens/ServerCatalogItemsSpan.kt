/*
 * Adapts a per-item span function to the (scope, index) form that lazy grids use. Each cell's span
 * is computed from the item at that position, and the scope is passed through unchanged.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ServerCatalogItemsSpan(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = items[index]
        return span(scope, item)
    }
}
