/*
 * Renders a single tappable report entry as an object implementing a composable function type, so
 * a menu can hold it as a plain composable lambda. A tap first hides the menu through the shared
 * showMenu state and then runs onReport.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite
import com.altanex.comic.ui.theme.paperWhite

internal class ReportMenuContent(
    private val showMenu: MutableState<Boolean>,
    private val onReport: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The click handler is remembered with both captured values as keys, so recomposition
        // reuses the same lambda and builds a new one only when showMenu or onReport changes.
        val onClick: () -> Unit = remember(showMenu, onReport) { {
            // The menu flag is cleared before the callback, so it is already false when onReport
            // runs.
            showMenu.value = false
            onReport()
        } }
        Box(
            modifier = Modifier
                .width(135.dp)
                .height(45.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFF141420))
                .border(0.5.dp, mutedWhite.copy(alpha = 0.65f), RoundedCornerShape(10.dp))
                .testTag("work-report-menu")
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            Text("举报该用户", color = paperWhite, fontSize = 14.sp)
        }
    }

}
