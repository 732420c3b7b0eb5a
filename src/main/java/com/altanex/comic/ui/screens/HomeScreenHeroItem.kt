/*
 * Renders the home hero as a lazy list item. A click on it always opens creation in
 * CreationMode.TEXT_VIDEO, never another mode.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.model.CreationMode

internal class HomeScreenHeroItem(
    private val onOpenCreate: (CreationMode) -> Unit,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        HomeHero(onClick = { onOpenCreate(CreationMode.TEXT_VIDEO) })
    }
}
