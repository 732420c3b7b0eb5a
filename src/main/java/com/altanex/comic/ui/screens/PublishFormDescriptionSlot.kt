/*
 * Placeholder decoration for the description field. It follows the same pattern as the title slot
 * but uses smaller type: 13sp with a 19.5sp line height, which is 1.5× like the title's 16/24.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite

/** Description field decoration: shows a placeholder while the description is empty, then the inner field. */
internal class PublishFormDescriptionSlot(private val description: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (description.value.isEmpty()) {
            Text(
                text = "\u8bf7\u8f93\u5165\u4f5c\u54c1\u7b80\u4ecb",
                color = mutedWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight(350),
                lineHeight = 19.5.sp,
            )
        }
        // The inner field is composed whether or not the placeholder is shown, so input is never
        // blocked by the empty state.
        inner()
    }
}
