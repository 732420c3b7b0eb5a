/*
 * Draws a seconds count as zero-padded minute and second text on a small dimmed badge.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.paperWhite
import java.util.Locale

// Shows a length in seconds as "mm:ss" on a translucent dark rounded badge.
@Composable
internal fun LibraryVideoDurationLabel(
    seconds: Long,
    modifier: Modifier
) {
    // Minutes are never capped, so 3725 seconds shows as 62:05.
    val minutes = seconds / 60
    // Seconds past the last whole minute, e.g. 125 gives 5.
    val remain = seconds % 60
    // Locale.ROOT keeps ASCII digits; background precedes padding so the dark shape covers the
    // padded area.
    Text(
        text = String.format(Locale.ROOT, "%02d:%02d", minutes, remain),
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.38f), RoundedCornerShape(12.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        color = paperWhite,
        fontSize = 13.sp,
        lineHeight = 16.sp
    )
}
