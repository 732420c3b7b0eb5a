/*
 * Lays out one row of a profile grid of cloud works, giving every slot an equal weight. A
 * JSONObject becomes an asset tile and a null entry becomes the publish tile. A click checks the
 * item's mime_type label: video entries call onOpenCloudVideo with the id and the feed's title,
 * and all others call onOpenCloudWork with the id.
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
import androidx.compose.ui.unit.dp

import org.json.JSONObject

@Composable
private fun LazyItemScope.ProfileCloudRow(
    row: List<JSONObject?>,
    columns: Int,
    onPublish: () -> Unit,
    workFeed: ProfileWorkFeed,
    onOpenCloudVideo: (String, String) -> Unit,
    onOpenCloudWork: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        row.forEach { item ->
            if (item == null) {
                ProfilePublishTile(Modifier.weight(1f), onPublish)
            } else {
                val isPublished = workFeed == ProfileWorkFeed.Published
                // The click lambda is rebuilt only when the item, either callback or the feed
                // changes. The id is read when the tile is clicked, so a missing "id" throws at
                // click time rather than during composition.
                val onClick = remember(item, onOpenCloudVideo, workFeed, onOpenCloudWork) {
                    {
                        val id = item.getString("id")
                        if (item.label("mime_type").startsWith("video/")) {
                            onOpenCloudVideo(id, workFeed.title)
                        } else {
                            onOpenCloudWork(id)
                        }
                    }
                }
                ProfileCloudAssetTile(
                    asset = item,
                    isPublished = isPublished,
                    onClick = onClick,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Fill the remaining columns so tiles in a short row keep equal widths.
        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
    }
}
