/*
 * Renders a membership benefit list and a fixed two-tier comparison. MembershipBenefitList draws a
 * bold title and then one row per benefit string: a check icon, the text, an optional clickable
 * info icon and an optional "web" badge, with test tags built from the caller's prefix.
 * MembershipComparison builds constant header and row data and hands it to
 * MembershipComparisonTable.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * Row extras are chosen by position in benefits, so expandedIndices and highlightIndex must follow
 * the same order as the list. Indices outside 0 until benefits.size never match, so they add
 * nothing.
 */
@Composable
fun MembershipBenefitList(
    title: String,
    benefits: List<String>,
    tagPrefix: String,
    expandedIndices: Set<Int> = emptySet(),
    highlightIndex: Int = -1,
    onDetailsClick: () -> Unit = {},
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        Text(
            text = title,
            color = paperWhite,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 6.dp),
        )
        benefits.forEachIndexed { index, benefit ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null,
                    tint = mutedWhite,
                    modifier = Modifier.size(13.dp),
                )
                // Weight 1f gives the text the remaining width, which keeps the info icon and
                // badge at the row's end. With prefix "perks", the third benefit is tagged
                // "perks-2".
                Text(
                    text = benefit,
                    color = mutedWhite,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("$tagPrefix-$index"),
                )
                // Every expanded row calls the same onDetailsClick, which gets no index, so the
                // callback cannot tell which row was tapped.
                if (index in expandedIndices) {
                    Icon(
                        imageVector = Icons.Outlined.Info,
                        contentDescription = "权益明细",
                        tint = mutedWhite,
                        modifier = Modifier
                            .size(13.dp)
                            .clickable(onClick = onDetailsClick)
                            .testTag("$tagPrefix-details-$index"),
                    )
                }
                // The default of -1 never equals a forEachIndexed index, so no badge appears
                // unless a caller passes a valid index.
                if (index == highlightIndex) {
                    Text(
                        text = "web",
                        color = mutedWhite,
                        fontSize = 10.sp,
                        modifier = Modifier
                            .background(Color(0xFF30303B), RoundedCornerShape(20.dp))
                            .padding(horizontal = 5.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun MembershipComparison() {
    // Each row holds a benefit label and then one cell per tier, in header order. Cells are
    // display strings, so a tier can show text instead of a mark, as in the last row.
    val rows = listOf(
        listOf("720P漫剧生成", "✓", "✓"),
        listOf("1080P漫剧生成", "✓", "✓"),
        listOf("4K分辨率漫剧生成", "×", "✓"),
        listOf("无限多任务并发", "×", "✓"),
        listOf("专享快速生成通道", "×", "✓"),
        listOf("生成内容商用授权", "✓", "✓"),
        listOf("作品去品牌水印", "✓", "✓"),
        listOf("新功能/模型优先体验", "×", "优先体验"),
    )
    MembershipComparisonTable(
        listOf("权益", "黄金会员", "铂金会员"),
        rows,
        "membership-comparison",
    )
}
