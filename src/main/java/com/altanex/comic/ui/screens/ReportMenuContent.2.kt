/*
 * Draws a narrow rounded popup menu with one tappable report entry. A tap closes the menu by
 * clearing showMenu. It also records a report request by setting reportType to "POST" and reportId
 * to the given id. Code that observes those states can then act on the report.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.MutedWhite
import com.altanex.comic.ui.theme.PaperWhite

private class ReportMenuContent(
    private val showMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val reportType: androidx.compose.runtime.MutableState<String?>,
    private val reportId: androidx.compose.runtime.MutableState<String?>,
    private val id: String,
) {
    @Composable
    fun invoke() {
        val menuShape = RoundedCornerShape(10.dp)
        // clip comes before background so the dark fill follows the rounded corners. The border
        // reuses the same shape, so its outline matches the clipped edge. The test tag lets UI
        // tests find the menu.
        Column(
            modifier = Modifier
                .width(135.dp)
                .clip(menuShape)
                .background(Color(0xFF141420))
                .border(.5.dp, MutedWhite.copy(alpha = .65f), menuShape)
                .testTag("server-work-menu"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The clickable area spans the full 135dp width and all 45dp of height, so a tap
            // anywhere on the row counts.
            Box(modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .clickable {
                        // All three states are written in the same click handler, so the next
                        // recomposition sees the menu closed and the report target set together.
                        showMenu.value = false
                        reportType.value = "POST"
                        reportId.value = id
                    }, contentAlignment = Alignment.Center) { Text("举报该用户", color = PaperWhite, fontSize = 14.sp) }
        }
    }
}
