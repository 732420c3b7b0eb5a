/*
 * Shows the profile bio as one-line trailing text in a settings row, cut with an ellipsis.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.MutedWhite

@Composable
fun RowScope.BioValue(
    bio: String
) {
    // ifBlank also catches bios that hold only whitespace and shows the no-bio placeholder for
    // them.
    Text(
        text = bio.ifBlank { "暂无简介" },
        color = MutedWhite,
        fontSize = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
