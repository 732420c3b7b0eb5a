/*
 * Wraps PopularShelf as a lazy-list item body and passes both navigation callbacks to it unchanged
 * on every composition.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PopularShelfItem(
    private val onOpenCommunity: () -> Unit,
    private val onOpenWork: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PopularShelf(onOpenCommunity = onOpenCommunity, onOpenWork = onOpenWork)
    }
}
