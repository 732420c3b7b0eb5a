/*
 * Provides shared Compose pieces: a black backdrop with two rotated cyan glow ellipses laid out on
 * a 375-unit-wide design, an artwork card, and an empty-search placeholder. The card reads the
 * workspace from the current context to find an imported asset, the liked state and the like
 * count. It uses one rule to pick its image source (imported asset, design sample or generated
 * canvas), and applies that rule to both the cover and the blurred footer background. Only the
 * like row writes back, by calling workspace.like.
 */
package com.altanex.comic.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.altanex.comic.model.Artwork
import com.altanex.comic.model.LocalWorkspace
import com.altanex.comic.ui.screens.SocialLikeIcon
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

import kotlin.math.exp

@Composable
fun LanhuBackdrop(modifier: Modifier = Modifier, withStatusBar: Boolean = true) {
    // When withStatusBar is true, the status bar height in pixels is subtracted from every glow's
    // y, which moves the glows up by that amount. Otherwise the offset is 0.
    val top = if (withStatusBar) WindowInsets.statusBars.getTop(LocalDensity.current).toFloat() else 0f
    Canvas(modifier.fillMaxSize()) {
        drawRect(InkBlack)
        // Maps design units to pixels. On a 750 px wide canvas the scale is 2, so the first glow's
        // center lands at (222.78, 49.24 - top).
        val scale = size.width / 375f
        // Glow spots: center x, center y, x radius, y radius, rotation, peak alpha
        listOf(
            floatArrayOf(111.39f, 24.62f, 89.9f, 52.07f, -48.47f, 0.22084f),
            floatArrayOf(382.12f, 36.03f, 71.65f, 35.73f, 19.43f, 0.21576f)
        ).forEach { item ->
            val center = Offset(item[0] * scale, item[1] * scale - top)
            // The gradient reaches 3.5 times the scaled x radius. This lets the falloff continue
            // well past the nominal ellipse.
            val radius = item[2] * scale * 3.5f
            // Builds 29 evenly spaced stops. Each stop's offset times 3.5 equals index / 8, so r
            // is the distance measured in nominal x radii.
            val colorStops = (0..28).map { index ->
                val offset = index / 28f
                val r = index / 8f
                // Alpha follows a Gaussian in r. At index 8 (offset 0.286, one radius out) it is
                // peak × e^-0.5 ≈ 0.61 × peak. The last stop is forced to 0 so the disk edge is
                // fully transparent; the curve alone would leave about 0.2% of the peak there.
                val alpha = if (index == 28) 0f else item[5] * exp((-r * r / 2f).toDouble()).toFloat()
                offset to Cyan.copy(alpha = alpha)
            }.toTypedArray()
            // The circle is flattened on y by yRadius / xRadius (0.579 for the first glow) and
            // rotated by item[4] degrees, both about the center. This turns it into a tilted
            // ellipse.
            withTransform({
                rotate(item[4], center)
                scale(1f, item[3] / item[2], center)
            }) {
                // The brush and the circle share the same center and radius, so the gradient fills
                // exactly the drawn disk.
                drawCircle(Brush.radialGradient(colorStops = *colorStops, center = center, radius = radius), radius, center)
            }
        }
    }
}

@Composable
fun LanhuArtworkTile(
    artwork: Artwork,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showTitle: Boolean = true,
    textColor: Color = MutedWhite,
    isSearch: Boolean = false,
    textSize: Int = 13
) {
    val context = LocalContext.current
    // The asset is matched by artwork id. liked is kept as 0 or 1 so it can be added directly to
    // the displayed count.
    val workspace = LocalWorkspace.get(context)
    val asset = workspace.assets.firstOrNull { it.id == artwork.id }
    val liked = if (artwork.id in workspace.likedWorks) 1 else 0
    // floorMod keeps the variant in 0..3 even for ids of 0 or below. Id 1 and id 5 give 0, and id
    // 0 gives 3.
    val variant = Math.floorMod(artwork.id - 1, 4)
    // Ids 1 to 4 never show an imported asset, even when one exists. The null check also
    // smart-casts asset for the uses below.
    val hasImportedAsset = artwork.id > 4 && asset != null
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(InkSurface).clickable(role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Cover size in design units per variant. Outside search, variant 1 gives an aspect ratio
        // of 338 / 430 ≈ 0.79. In search, every variant gives 340 / 340 or 340 / 398.
        val cardHeight = when (variant) { 0 -> 340f; 1 -> if (isSearch) 398f else 430f; 2 -> if (isSearch) 398f else 397f; else -> 340f }
        val cardWidth = if (isSearch) 340f else 338f
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(cardWidth / cardHeight),
            contentAlignment = Alignment.TopStart
        ) {
            if (hasImportedAsset) {
                AssetPreview(asset, Modifier.fillMaxSize())
            } else if (isSearch) {
                DesignSample("search_work_$variant", Modifier.fillMaxSize())
            } else {
                ArtworkCanvas(artwork.palette, Modifier.fillMaxSize(), artwork.id)
            }
            // The play badge appears only for imported assets flagged as video.
            if (hasImportedAsset && asset.video) {
                VideoPlayBadge(
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    size = 22.dp
                )
            }
        }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // The footer backdrop repeats the cover source, blurred, bottom-aligned and darkened
            // by 40% black. Its semantics are cleared so accessibility services skip it.
            // matchParentSize lets the text column alone decide the footer height.
            Box(Modifier.matchParentSize().clearAndSetSemantics {}) {
                if (hasImportedAsset) {
                    AssetPreview(asset, Modifier.matchParentSize().blur(14.dp), alignment = Alignment.BottomCenter)
                } else if (isSearch) {
                    DesignSample("search_work_$variant", Modifier.matchParentSize().blur(14.dp), Alignment.BottomCenter)
                } else {
                    ArtworkCanvas(artwork.palette, Modifier.matchParentSize().blur(14.dp), artwork.id, Alignment.BottomCenter)
                }
                Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.4f)))
            }
            Column(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(3.5.dp)) {
                if (showTitle) {
                    Text(
                        artwork.title,
                        color = PaperWhite,
                        fontSize = 13.sp,
                        lineHeight = 19.5.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The avatar is a design sample chosen by the same variant as the cover.
                    DesignSample("home_avatar_$variant", Modifier.size(25.dp).clip(CircleShape))
                    Text(
                        artwork.author,
                        color = textColor,
                        fontSize = textSize.sp,
                        lineHeight = (textSize * 1.5f).sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // This nested clickable takes taps on the like area, so they call
                    // workspace.like instead of the card's onClick.
                    Row(
                        Modifier.clickable(role = Role.Button, onClick = { workspace.like(artwork.id) }).padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            SocialLikeIcon,
                            if (liked != 0) "取消点赞" else "点赞",
                            Modifier.size(14.dp),
                            tint = if (liked != 0) Cyan else PaperWhite
                        )
                        // Shows the parsed likes plus 1 when liked. Text that isn't an integer
                        // counts as 0, so "12" liked shows " 13". The leading space separates the
                        // number from the icon.
                        Text(
                            " ${(artwork.likes.toIntOrNull() ?: 0) + liked}",
                            color = PaperWhite,
                            fontSize = 13.sp,
                            lineHeight = 19.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun LanhuSearchEmpty(message: String, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(9.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The illustration has a fixed size, and the message is centered 9 dp below it in a fixed
        // dark gray.
        DesignSample("search_empty", Modifier.width(190.dp).height(114.dp))
        Text(message, color = Color(0xFF373743), fontSize = 15.sp)
    }
}
