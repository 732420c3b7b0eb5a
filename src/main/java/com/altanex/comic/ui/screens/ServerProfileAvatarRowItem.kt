/*
 * Shows the avatar settings row, with the current avatar as its trailing content. Tapping the row
 * sets the shared editor state to the same string as the row title.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.altanex.comic.data.ServerSession

private class ServerProfileAvatarRowItem constructor(
        private val editor: MutableState<String?>,
        private val server: ServerSession
    ) {
            @Composable
            fun invoke(itemScope: LazyItemScope) {
                ProfileSettingRow(
                    title = "头像",
                    onClick = remember(editor) { { editor.value = "头像" } },
                    trailing = {
                      ServerProfileAvatarRowValue(server).invoke(this)
                    }
                )
            }
        }
