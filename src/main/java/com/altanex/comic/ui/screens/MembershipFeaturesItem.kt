/*
 * Renders the membership benefits block inside a lazy list item. It builds a fixed list of nine
 * MembershipFeature entries on every composition and passes it, with the theme tier, to
 * MembershipFeatureRows for layout.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.MembershipFeaturesItem(
    themeTier: String
) {
    Column(modifier = Modifier.padding(top = 7.dp, bottom = 9.dp)) {
        // The 1080P and 4K entries pass false as the third argument, while the other seven use the
        // constructor's default. themeTier is forwarded unchanged.
        MembershipFeatureRows(
            listOf(
                MembershipFeature("480P漫剧生成", MembershipFeatureIcon.Video480),
                MembershipFeature("720P漫剧生成", MembershipFeatureIcon.Video720),
                MembershipFeature("1080P 文生视频", MembershipFeatureIcon.Video1080, false),
                MembershipFeature("4K 文生视频", MembershipFeatureIcon.Video4K, false),
                MembershipFeature("多任务生成记录管理", MembershipFeatureIcon.Tasks),
                MembershipFeature("生成进度实时查看", MembershipFeatureIcon.Speed),
                MembershipFeature("生成作品保存与分享", MembershipFeatureIcon.License),
                MembershipFeature("作品去品牌水印", MembershipFeatureIcon.Watermark),
                MembershipFeature("新功能/模型持续更新", MembershipFeatureIcon.Models)
            ),
            themeTier
        )
    }
}
