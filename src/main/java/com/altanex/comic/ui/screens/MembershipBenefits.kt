/*
 * Shows a fixed list of membership benefits: a bold header, then one row per benefit, each with a
 * small grey icon and a line of text. Each benefit string is paired with the icon at the same
 * position in a parallel list, and the rows are built by walking the strings in order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AllInclusive
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.BrandingWatermark
import androidx.compose.material.icons.outlined.Hd
import androidx.compose.material.icons.outlined.Lightbulb
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material.icons.outlined.RocketLaunch
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined._4k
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
import com.altanex.comic.ui.theme.paperWhite

@Composable
fun MembershipBenefits() {
    // Order matters: each entry's index picks its icon and its test tag, so inserting or
    // reordering entries shifts both.
    val benefits = listOf(
        "1080P漫剧生成",
        "720P漫剧生成",
        "4K分辨率漫剧生成",
        "无限多任务并发",
        "专享快速生成通道",
        "生成内容商用授权",
        "AI音色控制配音",
        "作品去品牌水印",
        "新功能/模型优先体验",
    )
    // This must have at least as many entries as benefits, since icons[index] is read for every
    // benefit index and a shorter list would throw IndexOutOfBoundsException.
    val icons = listOf(
        Icons.Outlined.Hd,
        Icons.Outlined.BarChart,
        Icons.Outlined._4k,
        Icons.Outlined.AllInclusive,
        Icons.Outlined.RocketLaunch,
        Icons.Outlined.VerifiedUser,
        Icons.Outlined.RecordVoiceOver,
        Icons.Outlined.BrandingWatermark,
        Icons.Outlined.Lightbulb,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The 5.dp bottom padding adds to the column's 8.dp spacing, so the gap under the header
        // is 13.dp, wider than the gap between benefit rows.
        Text(
            text = "12大会员权益",
            modifier = Modifier.padding(bottom = 5.dp),
            color = paperWhite,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 23.sp,
        )
        // The index drives both lookups; for example, the third entry has index 2, so it gets
        // Icons.Outlined._4k and the tag "membership-benefit-2".
        benefits.forEachIndexed { index, benefit ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The null contentDescription leaves the icon unannounced, so accessibility
                // services read only the text beside it.
                Icon(
                    imageVector = icons[index],
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color(0xFFBBBBCC)
                )
                // The tag is the index, not the text, so tests that find rows by tag keep working
                // when a benefit's wording changes.
                Text(
                    text = benefit,
                    modifier = Modifier.testTag("membership-benefit-$index"),
                    color = Color(0xFFCCCCD2),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}
