/*
 * Draws one row of a favorites grid in a lazy list, where each index holds a pre-chunked row of
 * assets; tiles share the width equally and clicking one opens its work by id.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace

internal class FavoriteItemContent(
    private val items: List<List<LocalAsset>>,
    private val columns: Int,
    private val workspace: LocalWorkspace,
    private val onOpenWork: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rowItems = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { asset ->
                val liked = workspace.likedWorks.contains(asset.id)
                ProfileAssetTile(
                    asset = asset,
                    liked = liked,
                    modifier = Modifier.weight(1f),
                    onClick = { onOpenWork(asset.id) },
                    // Removes the asset from favorites
                    onLike = { workspace.favorite(setOf(asset.id), false) }
                )
            }
            // Pads a short row with empty equal-weight slots so tiles keep full-row width; e.g.
            // columns 3 with two assets gives one Spacer, and all three slots take a third each.
            // Too many assets adds none, as repeat with a negative count runs zero times.
            repeat(columns - rowItems.size) {
                Spacer(
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
