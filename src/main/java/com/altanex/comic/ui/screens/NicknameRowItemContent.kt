/*
 * Shows the current nickname on one line in a profile setting row; clicking sets the shared editor
 * state to "昵称", which the editor top bar maps to its nickname title and treats as the open
 * section.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.altanex.comic.ui.theme.mutedWhite

private class NicknameRowItem(
    private val editor: MutableState<String>,
    private val nickname: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ProfileSettingRow(
            title = "昵称",
            onClick = remember(editor) { { editor.value = "昵称" } }
        ) {
            Text(nickname.value, color = mutedWhite, maxLines = 1)
        }
    }
}
