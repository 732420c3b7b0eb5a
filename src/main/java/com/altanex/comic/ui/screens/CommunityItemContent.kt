/*
 * Renders one tile of a staggered community grid for the asset at a given index. The tile stacks a
 * preview image, an optional "热门" corner tag and video badge, and a 56dp bottom strip holding a
 * blurred copy of the image under a dark gradient, with title, author and like controls on top.
 * The shared `selected` tab state picks the image file prefix and whether the tag shows. The
 * workspace's liked set drives the like icon and count. Taps go either to onOpenWork for the whole
 * card or to toggleLike for the like row.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.LocalAsset
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.AssetPreview
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.inkElevated
import com.altanex.comic.ui.theme.paperWhite

/**
 * Holds the list and the shared state that every tile reads, so one instance can draw any index of
 * the grid.
 */
class CommunityItemContent(
    private val items: List<LocalAsset>,
    private val onOpenWork: (LocalAsset) -> Unit,
    private val selected: MutableState<String>,
    private val session: VirtualSession,
    private val workspace: LocalWorkspace,
) {
    /**
     * Declared as an operator with a LazyStaggeredGridItemScope receiver, so it can be called like
     * a function on an index from inside a grid item block. The index must be within items, or the
     * lookup throws.
     */
    @Composable
    operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val asset = items[index]
        // A sample work needs all three conditions: an id from 1 to 4, not owned by the user, and
        // the marker substring in its uri. Only sample works load bundled atlas images and show
        // the fixed like counts.
        val sampleWork = asset.id in 1..4 && !asset.mine && asset.uri.contains("lanhu_samples")
        // The position repeats every four ids. Ids 1 and 5 give 0, and id 4 gives 3. Id 0 gives -1
        // because Kotlin's remainder keeps the sign, so it falls to the taller height.
        val position = (asset.id - 1) % 4
        // Positions 0 and 3 get 227dp and the rest get 256dp, which staggers the grid. The image
        // then fills the height minus the 56dp strip, so it is 171dp or 200dp.
        val height = if (position in listOf(0, 3)) 227.dp else 256.dp
        val cornerShape = 10.dp
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(cornerShape))
                .background(inkElevated)
                .testTag("community-work-${asset.id}")
                .clickable { onOpenWork(asset) },
            contentAlignment = Alignment.TopStart,
        ) {
            if (sampleWork) {
                // The prefix follows the selected tab, and the file index is zero-based. For
                // example, tab "插画" with id 3 loads "illustration_2".
                val prefix = if (selected.value == "插画") "illustration" else "community"
                SocialAtlasImage(
                    key = "${prefix}_${asset.id - 1}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(height - 56.dp),
                    contentDescription = asset.title,
                )
            } else {
                AssetPreview(asset = asset, modifier = Modifier.fillMaxWidth().height(height - 56.dp))
            }
            // Because this reads the MutableState during composition, switching tabs recomposes
            // the tile and adds or removes the tag.
            if (selected.value == "热门") {
                Text(
                    text = "热门",
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .background(Color(0xFFFF4F61), RoundedCornerShape(bottomEnd = 9.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = paperWhite,
                    fontSize = 11.sp,
                    lineHeight = 16.5.sp,
                )
            }
            if (asset.video) {
                CommunityVideoBadge(modifier = Modifier.align(Alignment.TopEnd).padding(8.dp))
            }
            // Drawn after the image, this strip covers exactly the bottom 56dp that the image
            // leaves free. Its semantics are cleared, so the decorative blurred copy is hidden
            // from accessibility services.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(56.dp)
                    .clip(RoundedCornerShape(bottomStart = cornerShape, bottomEnd = cornerShape))
                    .clearAndSetSemantics { },
                contentAlignment = Alignment.TopStart,
            ) {
                if (sampleWork) {
                    // This must use the same prefix and index as the top image, so the blurred
                    // strip shows that image.
                    val prefix = if (selected.value == "插画") "illustration" else "community"
                    SocialAtlasImage(
                        key = "${prefix}_${asset.id - 1}",
                        modifier = Modifier.fillMaxSize().blur(18.dp),
                    )
                } else {
                    AssetPreview(asset = asset, modifier = Modifier.fillMaxSize().blur(18.dp))
                }
                // The gradient darkens from top to bottom so the light text laid over it stays
                // readable.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Black.copy(alpha = 0.32f),
                                    Color.Black.copy(alpha = 0.64f),
                                ),
                            ),
                        ),
                )
            }
            // Declared last, the column draws above the blurred strip.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 7.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(3.5.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank title adds no text line, which leaves the author row alone in the strip.
                if (asset.title.isNotBlank()) {
                    // Sample id 2 always shows the fixed title instead of the asset's own title.
                    Text(
                        text = if (sampleWork && asset.id == 2) "热血高校" else asset.title,
                        color = paperWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Passing sampleWork lets the avatar pick sample artwork for the same four
                    // tiles.
                    SocialAvatar(author = asset.author, modifier = Modifier.size(25.dp), useAtlas = sampleWork)
                    // Works the user owns show the session nickname, not the stored author name.
                    Text(
                        text = if (asset.mine) session.nickname else asset.author,
                        modifier = Modifier.weight(1f),
                        color = paperWhite.copy(alpha = 0.60f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        lineHeight = 19.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // This inner clickable takes the tap, so liking a work does not also open it.
                    Row(
                        modifier = Modifier.clickable { workspace.like(asset.id) }.padding(vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Whether the work is liked comes only from the workspace's likedWorks
                        // set, keyed by asset id.
                        val liked = asset.id in workspace.likedWorks
                        Icon(
                            imageVector = socialLikeIcon,
                            contentDescription = if (liked) "取消点赞" else "点赞",
                            modifier = Modifier.size(14.dp),
                            tint = if (liked) cyan else paperWhite,
                        )
                        // The base count is 223 for sample ids 1 and 4, 122 for sample ids 2 and
                        // 3, and 0 for any other work. Liking adds 1, so a liked sample id 3 shows
                        // 123.
                        Text(
                            text = ((if (sampleWork) (if (asset.id != 1 && asset.id != 4) 122 else 223) else 0) + (if (liked) 1 else 0)).toString(),
                            color = paperWhite,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 19.5.sp,
                        )
                    }
                }
            }
        }
    }
}
