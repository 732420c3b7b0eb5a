/*
 * Supplies a fixed lazy-list row: an 11 sp muted notice that top-ups are simulated, charge no real
 * money, and keep their records only on this device.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite

internal object VirtualTopUpNotice {
    val content: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "虚拟充值 · 不扣真实款项 · 入账记录仅保存在本机",
            color = mutedWhite,
            fontSize = 11.sp,
        )
    }
}
