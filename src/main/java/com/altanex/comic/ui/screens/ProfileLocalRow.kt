/*
 * Lays out one row of a profile grid of local works, turning each LocalAsset into an equally
 * weighted tile and each null into the publish tile. A tile is marked liked when its id is in the
 * workspace's likedWorks, and a click passes the asset id to onOpenWork.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace

@Composable
private fun LazyItemScope.ProfileLocalRow(
    row: List<LocalAsset?>,
    columns: Int,
    onPublish: () -> Unit,
    workspace: LocalWorkspace,
    onOpenWork: (Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { asset ->
            if (asset == null) {
                ProfilePublishTile(Modifier.weight(1f), onPublish)
            } else {
                val liked = asset.id in workspace.likedWorks
                // Keyed on the asset and the callback, so recompositions reuse one click lambda
                // until either of them changes.
                val onClick = remember(onOpenWork, asset) { { onOpenWork(asset.id) } }
                ProfileAssetTile(
                    asset = asset,
                    liked = liked,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("profile-work-${asset.id}"),
                    onClick = onClick,
                )
            }
        }
        // Fill the remaining columns so tiles in a short row keep equal widths.
        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
