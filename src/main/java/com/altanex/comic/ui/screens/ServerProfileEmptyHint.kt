/*
 * Builds the decoration lambda that the profile text fields use to draw their empty-state hint.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.altanex.comic.ui.theme.mutedWhite

// Decoration for the profile text fields: shows a placeholder while the field is empty.
private fun serverProfileEmptyHint(
    value: String,
    intro: Boolean,
): @Composable (@Composable () -> Unit) -> Unit = { field ->
    if (value.isEmpty()) {
        // The hint is emitted only while value is empty, so the intro flag picks between the bio
        // hint and the nickname hint. The field() call afterwards always runs, so the editable
        // field is drawn in both cases.
        Text(
            text = if (intro) "暂无简介～" else "请输入昵称",
            color = mutedWhite,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
    field()
}
