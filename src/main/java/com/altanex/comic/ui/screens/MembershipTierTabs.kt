/*
 * Renders two pieces of the membership screen: a gem image whose artwork depends on the tier, and
 * a centered row of tier tabs built from MembershipCatalog.tiers. The tabs keep no state of their
 * own. The caller passes the selected tier and gets taps back through onSelected, so it must
 * update selected for the highlight to move.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.R
import com.altanex.comic.model.MembershipCatalog
import com.altanex.comic.ui.components.underlineTabSelection
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * The tier is normalized before comparison, so only a value that normalizes to the platinum
 * literal shows platinum art. Every other value, including unknown tiers, falls back to the gold
 * gem.
 */
@Composable
private fun MembershipGem(tier: String, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(
            if (MembershipCatalog.normalize(tier) == "铂金会员") {
                R.drawable.lanhu_membership_gem_platinum
            } else {
                R.drawable.lanhu_membership_gem_gold
            },
        ),
        contentDescription = null,
        modifier = modifier.testTag("membership-gem"),
        contentScale = ContentScale.Fit,
    )
}

@Composable
fun MembershipTierTabs(
    selected: String,
    onSelected: (String) -> Unit,
    showTopPadding: Boolean = true,
) {
    val tabTextSize = 14.sp
    // The sp-to-dp conversion follows the font scale. At scale 1, 14sp is 14dp, giving 4×14+24 =
    // 80dp, which rounds up to the 98dp floor. At scale 1.5, it gives 4×21+24 = 108dp.
    val tabTextWidth = with(LocalDensity.current) { tabTextSize.toDp() }
    // Room for four characters of tab text plus padding, never below 98dp per tab
    val minTabWidth = maxOf(98.dp, tabTextWidth * 4 + 24.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = if (showTopPadding) 9.dp else 0.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .widthIn(max = minTabWidth * MembershipCatalog.tiers.size)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            MembershipCatalog.tiers.forEach { tier ->
                val active = tier == selected
                // Any tier other than the gold literal gets the platinum tag.
                val tag = if (tier == "黄金会员") "membership-tier-gold" else "membership-tier-platinum"
                // weight(1f) splits the row evenly. The padding comes after the selection
                // modifier, so it sits inside the tappable area.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .testTag(tag)
                        .underlineTabSelection(selected = active, onClick = { onSelected(tier) })
                        .padding(vertical = 4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = tier,
                        color = if (active) paperWhite else mutedWhite,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    )
                    Spacer(Modifier.height(5.dp))
                    // When inactive, both gradient stops are transparent. The bar is hidden but
                    // still takes 3dp, so tab height doesn't change with selection.
                    Box(
                        modifier = Modifier
                            .width(32.dp)
                            .height(3.dp)
                            .background(
                                brush = Brush.horizontalGradient(
                                    listOf(Color.Transparent, if (active) cyan else Color.Transparent),
                                ),
                                shape = RoundedCornerShape(3.dp),
                            ),
                    )
                }
            }
        }
    }
}
