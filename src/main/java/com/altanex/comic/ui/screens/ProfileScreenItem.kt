/*
 * Draws a profile row of two shortcut tiles, credits and favorites, as a lazy list item. The outer
 * width decides whether the tiles sit side by side or stack. Each tile then picks compact or
 * regular sizes from its own width and reserves room for the credits number. A tap on a tile calls
 * its matching callback directly.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.ui.components.LanhuGlyph
import com.altanex.comic.ui.components.designInsetGlassEdge
import com.altanex.comic.ui.theme.Cyan
import com.altanex.comic.ui.theme.DimWhite
import com.altanex.comic.ui.theme.InkLine
import com.altanex.comic.ui.theme.InkSurface
import com.altanex.comic.ui.theme.PaperWhite

@Composable
fun LazyItemScope.ProfileScreenItem(onCredits: () -> Unit, onFavorites: () -> Unit, credits: Int) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        val density = LocalDensity.current
        // Two tiles per row only when both fit at their minimum width plus the gap.
        val minTileWidth = with(density) { 12.sp.toDp() } * 5 + 85.dp
        // At font scale 1, 12sp is 12dp, so the minimum tile width is 12 × 5 + 85 = 145dp and two
        // columns need 302dp. A 360dp screen leaves 336dp after padding and fits two columns; at
        // font scale 1.3 the minimum grows to about 163dp, needs 338dp and stacks.
        val fitsTwoColumns = maxWidth >= minTileWidth * 2 + 12.dp
        // Subtracting the 12dp FlowRow gap lets two tiles fill the row exactly, for example (336 −
        // 12) / 2 = 162dp each.
        val tileWidth = if (fitsTwoColumns) (maxWidth - 12.dp) / 2 else maxWidth
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Index 0 is the credits tile, and the index later chooses its icon, icon size and the
            // extra credits text.
            listOf("算力值中心" to onCredits, "我的收藏" to onFavorites).forEachIndexed { index, (label, action) ->
                BoxWithConstraints(
                    Modifier.width(tileWidth).heightIn(min = 54.dp).clip(RoundedCornerShape(10.dp))
                        .background(InkSurface)
                        .designInsetGlassEdge()
                        .border(0.5.dp, InkLine, RoundedCornerShape(10.dp)).clickable(onClick = action)
                ) {
                    // Stacked tiles take the full width and usually stay regular, while a
                    // two-column tile narrower than 160dp switches to the compact sizes.
                    val compact = maxWidth < 160.dp
                    val horizontalPadding = if (compact) 8.dp else 10.dp
                    val contentSpacing = if (compact) 4.dp else 8.dp
                    val leadingIconSize = if (compact) 16.dp else if (index == 0) 18.dp else 19.dp
                    val trailingIconSize = if (compact) 12.dp else 16.dp
                    val labelFontSize = if (compact) 12.sp else 13.sp
                    val labelLineHeight = if (compact) 18.sp else 22.sp
                    val densityInTile = LocalDensity.current
                    // Rough label width: one font-size em per character.
                    val labelWidth = with(densityInTile) { (labelFontSize.value * label.length).sp.toDp() }
                    // Space left for the credits value after padding, icons, gaps and label.
                    val creditsMaxWidth = (
                        maxWidth -
                            horizontalPadding * 2 -
                            leadingIconSize -
                            trailingIconSize -
                            contentSpacing * 3 -
                            labelWidth
                        ).coerceAtLeast(0.dp)
                    Row(Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(horizontal = horizontalPadding),
                        horizontalArrangement = Arrangement.spacedBy(contentSpacing),
                        verticalAlignment = Alignment.CenterVertically) {
                        if (index == 0) AccountGlyph("credit_outline", PaperWhite, Modifier.size(leadingIconSize))
                        else Icon(painterResource(R.drawable.lanhu_profile_favorite), null, Modifier.size(leadingIconSize), tint = PaperWhite)
                        // Row measures the unweighted credits text and icons first, so the
                        // weighted label only gets the width they leave and ellipsizes if it runs
                        // out.
                        Text(label, Modifier.weight(1f).testTag("profile-shortcut-label-$index"), color = PaperWhite, fontSize = labelFontSize, lineHeight = labelLineHeight, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The number is capped at creditsMaxWidth so a large value ellipsizes
                        // instead of squeezing the label to nothing.
                        if (index == 0) Text(credits.toString(), Modifier.widthIn(max = creditsMaxWidth).testTag("profile-shortcut-credits"), color = Cyan, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = labelLineHeight, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The chevron sits last, so it stays at the tile's trailing edge whatever
                        // the label does.
                        LanhuGlyph("chevron_right", DimWhite, Modifier.size(trailingIconSize))
                    }
                }
            }
        }
    }
}
