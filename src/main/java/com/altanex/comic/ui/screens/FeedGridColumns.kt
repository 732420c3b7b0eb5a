/*
 * Supplies cell widths for the feed's staggered grid from the width it is given.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.ui.unit.Density

/**
 * 瀑布流网格列数。
 *
 * 用 calculator 拿到的可用宽度反算列数（最少 2 列），再按固定列数切分单元格。
 */
object FeedGridColumns : StaggeredGridCells {
    override fun Density.calculateCrossAxisCellSizes(availableSize: Int, spacing: Int): IntArray {
        val columns = mediaColumnCount(availableSize.toDp(), 2)
        // Delegating to Fixed reuses Compose's standard split of width and spacing; the count is
        // recomputed on every measure, so it follows width changes.
        return StaggeredGridCells.Fixed(columns).run {
            calculateCrossAxisCellSizes(availableSize, spacing)
        }
    }
}
