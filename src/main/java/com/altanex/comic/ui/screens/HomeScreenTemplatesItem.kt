/*
 * Renders the template shelf as a lazy list item and forwards its open request unchanged to
 * onOpenTemplates.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class HomeScreenTemplatesItem(
    private val onOpenTemplates: () -> Unit,
    private val onOpenCatalog: () -> Unit = onOpenTemplates,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        TemplateShelf(onOpenTemplates = onOpenTemplates, onOpenCatalog = onOpenCatalog)
    }
}
