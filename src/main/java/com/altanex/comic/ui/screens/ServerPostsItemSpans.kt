/*
 * Resolves each grid index's span by passing the item at that index to the supplied span function.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

import kotlin.jvm.functions.Function1

class ServerPostsItemSpans(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<Any?>,
) : Function1<Int, StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
