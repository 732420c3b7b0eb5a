/*
 * Builds the "背景" settings row, whose value slot shows BackgroundRowValue and whose tap writes
 * into an editor state string shared with other rows.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.altanex.comic.data.ServerSession

private class BackgroundRowItem(
    private val editorDelegate: MutableState<String>,
    private val server: ServerSession,
) {
    @Composable
    fun Content(rowScope: LazyItemScope) {
        with(rowScope) {
            ProfileSettingRow(
                label = "背景",
                onClick = { editorDelegate.value = "背景" },
                value = {
                    BackgroundRowValue(server).Content(this)
                },
            )
        }
    }
}
