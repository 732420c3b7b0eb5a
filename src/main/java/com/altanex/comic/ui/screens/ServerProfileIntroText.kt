/*
 * Placeholder helper for the profile editor's nickname and intro inputs.
 */
package com.altanex.comic.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite

// Decoration box content: shows a placeholder while the field is empty, then the field itself.
@Composable
internal fun serverProfileIntroText(value: String, intro: Boolean, inner: @Composable () -> Unit) {
    if (value.isEmpty()) {
        // A true intro gives the intro placeholder, and false gives the nickname prompt.
        Text(text = if (intro) "暂无简介～" else "请输入昵称", color = mutedWhite, fontSize = 14.sp, lineHeight = 21.sp)
    }
    // Runs on every call, so the field always draws.
    inner()
}
