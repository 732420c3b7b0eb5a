/*
 * Lazy-list item showing an 11sp dim caption saying the account is virtual and its data is stored
 * only on this device.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.dimWhite

internal val VirtualAccountNote: @Composable LazyItemScope.() -> Unit = {
    Text(
        modifier = Modifier.padding(12.dp),
        text = "虚拟账号 · 资料仅保存在本机",
        color = dimWhite,
        fontSize = 11.sp
    )
}
