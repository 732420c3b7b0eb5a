/*
 * Places the support screen header in a lazy list item, passing the icon, eyebrow, title, subtitle
 * and back callback to SupportHeader unchanged and in order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

private class SupportHeaderItem(
    private val icon: ImageVector,
    private val eyebrow: String,
    private val title: String,
    private val subtitle: String,
    private val onBack: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SupportHeader(icon, eyebrow, title, subtitle, onBack)
    }
}
