/*
 * Finds the staggered-grid span for a position by passing the index and its JSON item to the span
 * function; an index outside items throws.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import org.json.JSONObject

class ServerCommunityIndexedSpan(
    private val span: Function2<Int, JSONObject, StaggeredGridItemSpan>,
    private val items: List<JSONObject>,
) : Function1<Int, StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(index, items[index])
}
