/*
 * Animates the given pager to one fixed page index when run is called from a coroutine.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.pager.PagerState

internal class CreationFullscreenViewerScrollToPage(
    private val pager: PagerState,
    private val index: Int
) : Any() {
    suspend fun run() {
        pager.animateScrollToPage(index)
    }
}
