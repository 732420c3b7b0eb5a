/*
 * Shows the current nickname as muted single-line text placed inside a settings row.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.altanex.comic.ui.theme.mutedWhite

@Composable
fun RowScope.NicknameValue(nickname: MutableState<String>) {
    // Reading nickname.value here makes this text recompose on every nickname change; long names
    // are cut off with an ellipsis.
    Text(
        text = nickname.value,
        color = mutedWhite,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
