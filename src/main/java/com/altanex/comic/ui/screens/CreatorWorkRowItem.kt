/*
 * Draws one row of a creator's works grid as a lazy-list item: the class is itself a composable
 * function that the list calls with an item scope and a row index. It takes the pre-split row at
 * that index and lays each asset out as an equal-width clickable tile with a preview, an optional
 * video badge and a blurred bottom strip showing a like count. Rows shorter than columns are
 * padded with empty spacers. Liked state comes from workspace.likedWorks, and base counts come
 * from demoArtworks entries matching both id and author.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.demoArtworks
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.components.VideoPlayBadge
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkSurface
import com.altanex.comic.ui.theme.paperWhite

/**
 * Each inner list of items is one row and should hold at most columns assets, because padding adds
 * columns - row.size spacers and repeat adds nothing when that is zero or negative.
 */
internal class CreatorWorkRowItem(
    private val items: List<List<LocalAsset>>,
    private val columns: Int,
    private val onOpenWork: (LocalAsset) -> Unit,
    private val workspace: LocalWorkspace,
    private val author: String,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * index must lie within items, or the list lookup throws.
     */
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) { val row = this.items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (asset in row) {
                // Width comes from the shared weight and height from the aspect ratio: a
                // 150dp-wide tile is about 200dp tall, since height is width / 0.75085324.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(0.75085324f)
                        .clip(RoundedCornerShape(6.dp))
                        .background(inkSurface)
                        .clickable { onOpenWork(asset) }
                        .testTag("creator-work-${asset.id}"),
                ) { AssetPreview(asset, Modifier.fillMaxSize())
                    // The badge is declared after the preview so it draws on top, in the top-right
                    // corner.
                    if (asset.video) VideoPlayBadge(Modifier.align(Alignment.TopEnd).padding(5.dp), size = 19.dp)
                    // 缩略图底部叠一条暗条，上面放点赞计数，纯视觉。
                    Box(
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(24.dp).clip(RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 6.dp, bottomStart = 6.dp)).clearAndSetSemantics { },
                    ) {
                        // 底图做 blur，再叠一层 40% 黑色加深。
                        AssetPreview(asset, Modifier.fillMaxSize().blur(14.dp))
                        // This dark layer comes after the blurred copy so it darkens it, and the
                        // strip's cleared semantics keep that duplicate preview out of
                        // accessibility.
                        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.40f)))
                    }
                    // Declared after the strip and with the same 24dp height, so the icon and
                    // count sit on top of it.
                    Row(
                        modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(24.dp).padding(horizontal = 4.dp),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        val liked = workspace.likedWorks.contains(asset.id)
                        // The icon is tinted cyan when liked and has no content description, so it
                        // is decorative.
                        Icon(imageVector = socialLikeIcon, contentDescription = null, modifier = Modifier.size(13.dp), tint = if (liked) cyan else paperWhite)
                        // demoArtworks 里匹配不到（非 demo 作品）时显示占位符。
                        val baseLikes = demoArtworks.firstOrNull { artwork -> artwork.id == asset.id && artwork.author == author }?.likes?.toIntOrNull()
                        // If the base count is 120 and the work is liked, this shows " 121". With
                        // no match or a non-numeric likes value, it shows " —".
                        Text(" ${baseLikes?.plus(if (liked) 1 else 0) ?: "—"}", color = paperWhite, fontSize = 12.sp)
                    }
                }
            }
            // 不足 columns 个时用空位补齐，保持各列等宽。
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
