/*
 * Renders the generation shortcuts as a lazy list item and passes the chosen CreationMode straight
 * to onOpenCreate.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.model.CreationMode

internal class HomeScreenShortcutsItem(
    private val onOpenCreate: (CreationMode) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        GenerationShortcuts(onOpen = onOpenCreate)
    }
}
