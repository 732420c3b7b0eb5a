/*
 * Pieces of the local community tab (CommunityScreen): the header drawn over the full-screen pager
 * of the video and following tabs, and a tile of the staggered grid of the other tabs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.model.LocalAsset
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.paperWhite

/** The tab strip over the pager; onBackToHot, when given, adds a back action that returns to the first tab. */
@Composable
internal fun CommunityWorkHeader(selected: String, onSelect: (String) -> Unit, onBackToHot: (() -> Unit)?) {
    Row(Modifier.fillMaxWidth().statusBarsPadding(), verticalAlignment = Alignment.CenterVertically) {
        if (onBackToHot != null) {
            TextButton(onClick = onBackToHot, modifier = Modifier.testTag("community-back-to-hot")) { Text("返回", color = paperWhite) }
        }
        Box(Modifier.weight(1f)) { CommunityTabs(selected, onSelect) }
    }
}

/** A work of the grid: its preview at the given height in the given shape, with its title below it. */
@Composable
internal fun ArtworkTile(asset: LocalAsset, shape: Shape, onClick: () -> Unit, height: Dp) {
    Box(Modifier.fillMaxWidth().height(height).clip(shape).clickable(onClick = onClick).testTag("community-work-${asset.id}")) {
        AssetPreview(asset, Modifier.fillMaxSize())
        Text(
            asset.title,
            Modifier.align(Alignment.BottomStart).fillMaxWidth().background(Color.Black.copy(alpha = 0.45f)).padding(horizontal = 8.dp, vertical = 6.dp),
            color = paperWhite,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
