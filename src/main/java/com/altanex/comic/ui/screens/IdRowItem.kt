/*
 * Builds the "ID号" settings row inside a lazy list item, with no click handler and the value drawn
 * by IdRowValue.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.altanex.comic.data.ServerSession

private class IdRowItem(
    private val server: ServerSession,
) {
    @Composable
    fun Content(rowScope: LazyItemScope) {
        with(rowScope) {
            ProfileSettingRow(
                label = "ID号",
                onClick = null,
                value = {
                    IdRowValue(server).Content(this)
                },
            )
        }
    }
}
