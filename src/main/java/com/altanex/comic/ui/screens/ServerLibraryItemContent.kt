/*
 * Renders one tile of the server library grid from a JSON asset: a media preview, a one-line
 * caption and an optional favorite badge. Tapping the tile writes the asset into the shared
 * selected state, which the caller observes.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.data.AssetFavorites
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.PaperWhite

import org.json.JSONObject

@Composable
internal fun LazyGridItemScope.ServerLibraryItemContent(
    items: List<JSONObject>,
    index: Int,
    selected: MutableState<JSONObject?>,
    resumeRevision: Int
) {
    // Throws if index is outside items, so callers must pass a valid grid index.
    val item = items[index]
    Column(
        Modifier.clip(RoundedCornerShape(8.dp)).background(InkSurface).testTag("cloud-media-${item.getString("id")}").clickable { selected.value = item },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Re-create the preview whenever the resume revision changes
        key(resumeRevision, item.getString("id")) {
            val id = item.getString("id")
            ServerMediaPreview(
                assetId = id,
                isVideo = item.optString("mime_type").startsWith("video/"),
                modifier = Modifier.fillMaxWidth().aspectRatio(0.75f),
                privateAnchorToken = usesLibraryPrivatePreview(item)
            )
        }
        // A blank prompt or the literal text "null" falls back to the filename, which is itself
        // empty when absent.
        val prompt = item.optString("prompt").takeIf { it.isNotBlank() && it != "null" } ?: item.optString("filename")
        Text(prompt, modifier = Modifier.padding(7.dp), color = PaperWhite, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // The badge line appears only for favorites, so tiles differ in height.
        if (AssetFavorites.isFavorite(item)) {
            Text("已收藏", modifier = Modifier.padding(horizontal = 7.dp), color = Cyan, fontSize = 10.sp)
        }
    }
}
