/*
 * Lays out the given artworks in two equal-width columns inside one lazy-list item. Each column
 * filters the whole list by index parity and draws one tile per artwork, and a tap passes the
 * artwork id to onOpenWork.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.model.Artwork
import com.altanex.comic.ui.components.LanhuArtworkTile
import com.altanex.comic.ui.components.pageHorizontalPadding

internal class ArtworkRowItem(
    private val visible: List<Artwork>,
    private val onOpenWork: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.padding(horizontal = pageHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two columns: even-indexed artworks on the left, odd-indexed on the right
            for (parity in 0..1) {
                // weight(1f) on both columns splits the row width evenly, less the 11.dp gap.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With five artworks, parity 0 takes indexes 0, 2 and 4, and parity 1 takes
                    // indexes 1 and 3. An empty list leaves both columns empty.
                    val artworks = visible.filterIndexed { index, _ -> index % 2 == parity }
                    for (artwork in artworks) {
                        LanhuArtworkTile(
                            artwork = artwork,
                            onClick = { onOpenWork(artwork.id) },
                        )
                    }
                }
            }
        }
    }
}
