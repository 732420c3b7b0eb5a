/*
 * Holds two state flags and a callback, and renders a full-width text button that asks for more
 * gallery items.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class GalleryLoadMoreButton(
    private val loading: Boolean,
    private val busy: Boolean,
    private val onLoadMore: () -> Unit,
) {
    /**
     * The button is enabled only while both loading and busy are false, so taps in either state
     * never reach onLoadMore.
     */
    @Composable fun Content(scope: LazyGridItemScope) = TextButton(onClick = onLoadMore, modifier = Modifier.fillMaxWidth(), enabled = !loading && !busy, content = { Text("加载更多") }).let {  }
}
