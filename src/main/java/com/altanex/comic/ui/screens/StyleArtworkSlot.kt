/*
 * Draws CreationStyleArtwork for a fixed index with the modifier it is given.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class StyleArtworkSlot(
    private val index: Int,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(artwork: Modifier) {
                CreationStyleArtwork(index, artwork)
            
    }
}
