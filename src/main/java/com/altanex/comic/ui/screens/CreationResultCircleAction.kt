/*
 * A round action under a creation result (favourite, download, edit, delete, share): the 40dp
 * circle of CreationResultCircleActionContent with its label below. The whole column is the tap
 * target, and it can carry a test tag.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.PaperWhite

/**
 * A disabled action is dimmed and ignores taps. A blank tag adds no test tag.
 */
@Composable
internal fun CreationResultCircleAction(
    label: String,
    icon: ImageVector,
    enabled: Boolean = true,
    tint: Color = PaperWhite,
    iconSize: Dp = 20.dp,
    tag: String = "",
    onClick: () -> Unit,
) {
    Column(
        Modifier
            .then(if (tag.isBlank()) Modifier else Modifier.testTag(tag))
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CreationResultCircleActionContent(label, tint, iconSize, icon).invoke()
        Text(label, color = PaperWhite, fontSize = 10.sp)
    }
}
