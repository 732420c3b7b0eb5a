/*
 * Bundles the favorites-grid arguments into a function object that can serve as LazyGrid content.
 * Invoking it with a grid scope forwards every captured value, with that scope last, to
 * unifiedFavoritesGridContent.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

import com.altanex.comic.data.ServerSession

private class UnifiedFavoritesGridContent(
    private val rows: ServerPagedRows,
    private val origin: String,
    private val server: ServerSession,
    private val account: String,
    private val epoch: Long,
    private val onOpenLocal: (Int) -> Unit,
    private val busy: MutableState<Boolean>,
    private val removing: MutableState<FavoriteAssetEntry?>,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        unifiedFavoritesGridContent(
            rows,
            origin,
            server,
            account,
            epoch,
            onOpenLocal,
            busy,
            removing,
            scope,
        )
    }
}
