/*
 * Supplies a card body as a column-scoped composable: a badge, a status headline, a caption and
 * one button. Only the button touches state. It writes a new random UUID under the wechatBound key
 * of the given VirtualSession. Then it calls onComplete with a fixed message, so if setting
 * throws, the caller is not notified.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.altanex.comic.model.VirtualSession
import com.altanex.comic.ui.components.ProActionButton
import com.altanex.comic.ui.theme.cyan
import com.altanex.comic.ui.theme.paperWhite
import com.altanex.comic.ui.theme.mutedWhite

import java.util.UUID

/**
 * The lambda runs in the caller's ColumnScope, so the children stack vertically with the 14 dp and
 * 18 dp Spacers as the only gaps; each tap produces a different id, so repeated taps overwrite the
 * stored value.
 */
internal fun AccountSecurityProCardContent(
    session: VirtualSession,
    onComplete: (String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Box(
        modifier = Modifier
            .size(64.dp)
            .background(
                color = cyan.copy(alpha = 0.12f),
                shape = CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is centered in a 64 dp circle filled with cyan at 12 percent alpha, while the
        // text uses full cyan.
        Text(
            text = "微",
            color = cyan,
            style = MaterialTheme.typography.headlineMedium,
        )
    }
    Spacer(
        modifier = Modifier
            .height(14.dp),
    )
    Text(
        text = "微信账号已绑定",
        color = paperWhite,
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        text = "用于快捷登录与作品分享",
        color = mutedWhite,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(
        modifier = Modifier
            .height(18.dp),
    )
    ProActionButton(
        text = "更换绑定账号",
        action = {
            // Stores a fresh random binding id in place of a real WeChat binding.
            val bindingId: String = UUID.randomUUID().toString()
            session.setting(key = "wechatBound", value = bindingId)
            onComplete("模拟微信绑定已更新")
        },
    )
}
