/*
 * Builds the body of the inspiration-point rules card, a title above a muted paragraph on how the
 * points are used and limited.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

/**
 * InspirationRulesCard reads its single field and wraps it in a ProCard.
 */
internal object InspirationRulesContent {
    /**
     * It needs a ColumnScope receiver, so it only fits column-style slots, and the 8 dp spacer is
     * the one gap between title and body.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "灵感值使用规则",
            color = paperWhite,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "灵感值用于 AI 动态视频与漫画生图。任务奖励与会员赠送灵感值不可兑换现金，具体消耗以创作页面实时显示为准。",
            color = mutedWhite,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
