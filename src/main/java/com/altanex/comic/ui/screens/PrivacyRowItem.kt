/*
 * Draws the "隐私设置" settings row with a 10 dp vertical gap above it, both inside the same lazy list
 * item.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PrivacyRowItem(
    private val editorDelegate: MutableState<String>,
) {
    @Composable
    fun Content(rowScope: LazyItemScope) {
        with(rowScope) {
            // The spacer is emitted before the row, so the gap sits above the row rather than
            // below it.
            Spacer(Modifier.height(10.dp))
            // A tap stores this row's label in the same editor state that the background row
            // writes.
            ProfileSettingRow("隐私设置", onClick = { editorDelegate.value = "隐私设置" })
        }
    }
}
