/*
 * Draws the WeChat login row inside a Row: an icon, a fixed gap, then a label. The label's wording
 * depends on the server's reported capabilities.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.data.ServerSession
import com.altanex.comic.ui.theme.mutedWhite

private class ServerLoginWechatContent(
    private val server: ServerSession,
) {
    @Composable
    fun RowScope.Content() {
        // The glyph is fixed at 18dp. The 7dp spacer below separates it from the text.
        AccountGlyph(kind = "wechat", color = mutedWhite, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(7.dp))
        // The row is drawn whether or not the capability is set. When optBoolean gives false, only
        // the label changes, adding the not-yet-open suffix.
        Text(
            text = if (server.capabilities.optBoolean("wechatLogin")) "微信登录" else "微信登录 · 暂未开放",
            color = mutedWhite,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 21.sp,
        )
    }
}
