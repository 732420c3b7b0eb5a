/*
 * Builds the background settings row, which opens the background editor on tap and shows a small
 * preview of the chosen image.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.BackgroundRowItem(
    editor: MutableState<String?>,
    backgroundUri: MutableState<String>,
) {
    // Sets the shared editor state to this row's label; the profile rows differ only in the string
    // they write here.
    val openBackground = remember(editor) { { editor.value = "背景" } }
    ProfileSettingRow(
        label = "背景",
        onClick = openBackground,
    ) {
        BackgroundPreview(backgroundUri)
    }
}
