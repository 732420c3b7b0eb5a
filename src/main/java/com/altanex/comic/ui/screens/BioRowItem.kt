/*
 * Builds the bio settings row, which opens the editor keyed by the bio label on tap and previews
 * the bio.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.BioRowItem(editor: MutableState<String?>, bio: MutableState<String>) {
    // Remembered per editor so recompositions reuse the same click lambda.
    val openBio = remember(editor) { { editor.value = "简介" } }
    ProfileSettingRow(
        label = "简介",
        onClick = openBio,
    ) {
        BioValue(bio)
    }
}
