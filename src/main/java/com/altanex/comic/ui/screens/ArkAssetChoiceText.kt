/*
 * Picks the text for an asset's select button from three flags, checked in a fixed order.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button label reflecting whether the asset is chosen, selectable or unavailable.
private class ArkAssetChoiceText(private val chosen: Boolean, private val limit: Int, private val ready: Boolean) {
    @Composable
    fun RowScope.invoke() = Text(
        when {
            // Checked first, so a chosen asset always offers deselection, even when limit is 0 or
            // it is not ready.
            chosen -> "取消选择"
            limit == 0 -> "当前模式不支持"
            ready -> "选择"
            else -> "处理中 / 不可选"
        }
    )
}
