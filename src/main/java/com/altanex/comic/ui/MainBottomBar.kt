/*
 * Draws the app's bottom navigation bar, one clickable cell per MainTab entry, and reports taps
 * through onSelected while the caller owns the selected tab. The bar sits on a black backdrop
 * padded past the navigation bar and horizontal safe-drawing insets, and its inner row is capped
 * at 600dp and centered. Cells are placed with absolute x offsets rather than a Row, so every
 * tab's position follows either the fixed fraction table or an equal split of the width.
 * MainTab.navigationArtwork supplies each regular tab's icon for its selected state.
 */
package com.altanex.comic.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.model.MainTab
import com.altanex.comic.ui.components.LanhuSelectedTabBrush
import com.altanex.comic.ui.theme.InkBlack
import com.altanex.comic.ui.theme.LanhuFontFamily

@Composable
fun MainBottomBar(selected: MainTab, onSelected: (MainTab) -> Unit) {
    val density = LocalDensity.current
    // Converting 24sp to dp makes the cell width follow the user's font scale, so at scale 1.0
    // this is 24dp.
    val labelSize = with(density) { 24.sp.toDp() }
    // The bar is never shorter than 60dp and grows once 42dp plus the label line height passes
    // that: 18sp is 18dp at scale 1.0, giving 60dp, and 27dp at scale 1.5, giving 69dp.
    val barHeight = maxOf(60.dp, 42.dp + with(density) { 18.sp.toDp() })
    val navigationItemCount = MainTab.entries.size
    // Horizontal center of each tab as a fraction of the bar width.
    val iconIndexes = listOf(0.08f, 0.273333f, 0.5f, 0.726667f, 0.92f)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(InkBlack)
            .background(Color.Black.copy(alpha = 0.84f))
            .navigationBarsPadding()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)),
        contentAlignment = Alignment.Center,
    ) {
        // BoxWithConstraints exposes maxWidth, which the slot math below needs to turn fractions
        // and indexes into dp offsets.
        BoxWithConstraints(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth()
                .height(barHeight),
        ) {
            // Regular tab cells are never narrower than 48dp, and they only widen once the font
            // scale passes 2.0.
            val safeLabelSize = maxOf(48.dp, labelSize)
            // This is the width of each cell in the equal-slot fallback layout.
            val slotWidth = maxWidth / navigationItemCount
            val desiredFirstCenter = maxWidth * iconIndexes[0]
            // Fall back to equal-width slots when the first tab would not fit at its centered position.
            val centeredNavigation = desiredFirstCenter >= safeLabelSize / 2f
            MainTab.entries.forEachIndexed { index, tab ->
                val isSelected = selected == tab
                // The create cell is 56dp wide so its 49dp artwork fits whatever the font scale.
                val labelWidth = if (tab == MainTab.CREATE) 56.dp else safeLabelSize
                val cellWidth = if (centeredNavigation) labelWidth else slotWidth
                val cellStart = if (centeredNavigation) {
                    // The cell start is its center minus half its width, so the middle tab at
                    // 360dp starts at 180 − 28 = 152dp. The lookup by index requires that MainTab
                    // has at most five entries, listed in the same order as the fractions.
                    maxWidth * iconIndexes[index] - labelWidth / 2f
                } else {
                    // Each cell starts right after the previous one, so index 3 in a 300dp bar
                    // starts at 180dp.
                    slotWidth * index
                }
                // The offset runs before the width, so only the drawn position moves and the fixed
                // cell width is kept, while clicks use no ripple indication.
                Column(
                    modifier = Modifier
                        .offset(x = cellStart)
                        .width(cellWidth)
                        .fillMaxHeight()
                        .testTag("main-tab-${tab.name.lowercase()}")
                        .semantics {
                            // The selected flag and description are written into semantics because
                            // the images carry no content description.
                            this.selected = isSelected
                            contentDescription = if (tab == MainTab.CREATE) "创作" else tab.label
                        }
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) { onSelected(tab) }
                        .padding(bottom = if (tab == MainTab.CREATE) 0.dp else 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // The create tab shows only its artwork and no label, so its accessible name
                    // comes only from the semantics block above.
                    if (tab == MainTab.CREATE) {
                        Image(
                            painter = painterResource(R.drawable.main_nav_create),
                            contentDescription = null,
                            modifier = Modifier.size(49.dp, 35.dp),
                        )
                    } else {
                        // Regular tabs swap to their selected icon through navigationArtwork and
                        // tint the label with the selected brush.
                        Image(
                            painter = painterResource(tab.navigationArtwork(isSelected)),
                            contentDescription = null,
                            modifier = Modifier.size(27.dp),
                        )
                        Spacer(modifier = Modifier.height(2.dp))
                        Text(
                            text = tab.label,
                            maxLines = 1,
                            style = TextStyle(
                                brush = if (isSelected) LanhuSelectedTabBrush else SolidColor(Color(0xFF9C9E9D)),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                fontFamily = LanhuFontFamily,
                                lineHeight = 18.sp,
                            ),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Maps a tab and its selection state to a drawable resource id, and the create tab gets the same
 * artwork either way. Because the when is exhaustive, adding a MainTab entry will not compile
 * until it has a branch here.
 */
private fun MainTab.navigationArtwork(selected: Boolean): Int = when (this) {
    MainTab.HOME -> if (selected) R.drawable.main_nav_home_selected else R.drawable.main_nav_home
    MainTab.COMMUNITY -> if (selected) R.drawable.main_nav_community_selected else R.drawable.main_nav_community
    MainTab.LIBRARY -> if (selected) R.drawable.main_nav_library_selected else R.drawable.main_nav_library
    MainTab.PROFILE -> if (selected) R.drawable.main_nav_profile_selected else R.drawable.main_nav_profile
    MainTab.CREATE -> R.drawable.main_nav_create
}
