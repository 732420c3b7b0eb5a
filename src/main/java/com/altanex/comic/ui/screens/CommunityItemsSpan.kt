/*
 * Maps a list index to a staggered grid span by applying span to that item; an out-of-range index
 * throws.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class CommunityItemsSpan(
    private val span: Function1<Any?,StaggeredGridItemSpan>,
    private val items: List<Any>
) : Function1<Int,StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
