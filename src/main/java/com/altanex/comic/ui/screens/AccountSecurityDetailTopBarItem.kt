/*
 * Wraps DetailTopBar as a lazy-list item, using mode verbatim as the bar title and forwarding
 * onBack unchanged.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.altanex.comic.ui.components.DetailTopBar

internal fun AccountSecurityDetailTopBarItem(
    mode: String,
    onBack: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    DetailTopBar(title = mode, onBack = onBack)
}
