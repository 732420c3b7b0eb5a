/*
 * Wraps ServerLoadMore for the pager as a lazy-list item's content.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

fun ServerPrivacyRequestLoadMore(
    pager: ServerPagedRows
): @Composable LazyItemScope.() -> Unit = {
    ServerLoadMore(pager)
}
