/*
 * Shows the credit balance as a small muted line inside a lazy list. The number is fixed when the
 * item is built.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.mutedWhite

internal class VirtualCreditCreditsItem(
    private val credits: Int,
) {
    @Composable
    fun LazyItemScope.invoke() {
        // The balance is read from the constructor value, so it changes only when a new item is
        // created.
        Text("虚拟算力余额：${credits} · 明细仅保存在本机", color = mutedWhite, fontSize = 11.sp)
    }
}
