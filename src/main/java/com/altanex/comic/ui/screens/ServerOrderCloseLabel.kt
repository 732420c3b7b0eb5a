/*
 * Draws the close-order label inside a Row. It is coral only when closing is enabled and
 * closeUncertain is false.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.altanex.comic.ui.theme.coral
import com.altanex.comic.ui.theme.dimWhite

@Composable
internal fun RowScope.ServerOrderCloseLabel(enabled: Boolean, closeUncertain: MutableState<Boolean>) {
    // With enabled true and closeUncertain true, the label is dimWhite.
    Text("关闭订单", color = if (enabled && !closeUncertain.value) coral else dimWhite, fontSize = 13.sp)
}
