/*
 * Wraps a detail top bar titled 帮助中心 and wires its back action to onBack.
 */
package com.altanex.comic.ui.screens

import androidx.compose.runtime.Composable
import com.altanex.comic.ui.components.DetailTopBar

internal class HelpCenterTopBarItem(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() = DetailTopBar("帮助中心", onBack)
}
