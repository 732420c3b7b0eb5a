/*
 * Builds the nickname settings row, which opens the editor on tap and shows the current nickname
 * beside its label.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LazyItemScope.NicknameRowItem(editor: MutableState<String?>, nickname: MutableState<String>) {
    // Remembered per editor state so the click lambda keeps its identity across recompositions.
    val openNickname = remember(editor) { { editor.value = "昵称" } }
    ProfileSettingRow(
        label = "昵称",
        onClick = openNickname,
    ) {
        NicknameValue(nickname)
    }
}
