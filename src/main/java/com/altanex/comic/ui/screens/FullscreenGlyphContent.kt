/*
 * Builds a composable lambda that draws the expand glyph, shifted 1.5 dp right and down.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The glyph's description shows the cancel-fullscreen text while pendingFullscreen is true, and
 * the fullscreen-preview text otherwise.
 */
internal fun FullscreenGlyphContent(
    pendingFullscreen: Boolean
): @Composable () -> Unit = {
    CreationExpandGlyph(
        description = if (pendingFullscreen) "取消全屏" else "全屏预览",
        modifier = Modifier.offset(1.5.dp, 1.5.dp)
    )
}
