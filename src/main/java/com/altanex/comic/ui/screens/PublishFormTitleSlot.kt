/*
 * Placeholder decoration for the title text field, drawn while the title is empty. Reading
 * title.value makes the placeholder appear or disappear on recomposition as the user types.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite

/** Title field decoration: shows a placeholder while the title is empty, then the inner field. */
internal class PublishFormTitleSlot(private val title: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (title.value.isEmpty()) {
            Text(
                text = "\u8bf7\u8f93\u5165\u6807\u9898",
                color = mutedWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight(350),
                lineHeight = 24.sp,
            )
        }
        // The inner field is always composed, even while the placeholder shows, so the field stays
        // editable and focusable when empty.
        inner()
    }
}
