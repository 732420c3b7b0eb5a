/*
 * Shows the bio on one line in a profile setting row; clicking sets the shared editor state to
 * "简介", which opens that section.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.ui.theme.mutedWhite

private class BioRowItem(
    private val editor: MutableState<String>,
    private val bio: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ProfileSettingRow(
            title = "简介",
            onClick = remember(editor) { { editor.value = "简介" } }
        ) {
            val value = bio.value
            // ifBlank treats an empty or whitespace-only bio the same way and shows the "暂无简介"
            // placeholder instead.
            Text(value.ifBlank { "暂无简介" }, color = mutedWhite, maxLines = 1)
        }
    }
}
