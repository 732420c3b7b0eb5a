/*
 * Builds a card with two navigation rows, one leading to the generation history and one to the
 * local library, separated by a thin divider. Each row's click calls the callback given at
 * construction, so this item holds no state of its own.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.altanex.comic.ui.components.NavigationRow
import com.altanex.comic.ui.components.ProCard
import com.altanex.comic.ui.theme.inkLine

internal class GenerationProgressNavigationItem(
    private val onOpenHistory: () -> Unit,
    private val onOpenLibrary: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        ProCard {
            // The history row comes first. Its subtitle refers to task parameters, progress and
            // consumption.
            NavigationRow(
                icon = Icons.Outlined.History,
                title = "查看生成记录",
                subtitle = "任务参数、进度与消耗",
                onClick = onOpenHistory,
            )
            // Divider line indented past the row icon
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 62.dp)
                    .height(1.dp)
                    .background(inkLine),
            )
            // The library row sits below the divider. The divider is 1 dp tall, drawn in inkLine,
            // and fills the width after a 62 dp start padding.
            NavigationRow(
                icon = Icons.Outlined.Image,
                title = "进入作品库",
                subtitle = "查看本地已有素材",
                onClick = onOpenLibrary,
            )
        }
    }
}
