/*
 * Lays out a list of artworks as a two-column grid inside a single lazy-list item, where tapping a
 * tile reports that work's id. The class holds the works and the click callback, and invoking it
 * with a LazyItemScope draws a padded row whose two equal-weight columns each take every other
 * work.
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.Artwork
import com.altanex.comic.ui.components.LanhuArtworkTile
import com.altanex.comic.ui.components.pageHorizontalPadding
import com.altanex.comic.ui.theme.paperWhite

private class PopularWorksItemContent(
    private val works: List<Artwork>,
    private val onOpenWork: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Each column's weight(1f) comes from this Row's scope, so the two columns split the width
        // left after the 11.dp gap equally.
        Row(
            modifier = Modifier.padding(pageHorizontalPadding),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Two columns; works alternate between them by index.
            repeat(2) { columnIndex ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With five works, column 0 shows indices 0, 2 and 4, and column 1 shows 1 and
                    // 3, so an odd count makes the left column one tile longer. An empty list
                    // draws two empty columns. Test tags are built from ids, so works that share
                    // an id get the same tag.
                    works
                        .filterIndexed { index, _ -> index % 2 == columnIndex }
                        .forEach { artwork ->
                            LanhuArtworkTile(
                                artwork = artwork,
                                onClick = { onOpenWork(artwork.id) },
                                modifier = Modifier.testTag("popular-work-${artwork.id}"),
                            )
                        }
                }
            }
        }
    }
}
