/*
 * Shows the label for the one-click login row, switching its wording on the flow's busy state.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.altanex.comic.ui.theme.mutedWhite

private class ServerLoginOneClickContent(
    private val oneClick: OneClickLoginFlow,
) {
    @Composable
    fun RowScope.Content() {
        // While busy, the label offers a cancel that falls back to SMS.
        Text(
            text = if (oneClick.busy) "取消一键登录，使用短信登录" else "本机号码一键登录",
            color = mutedWhite,
        )
    }
}
