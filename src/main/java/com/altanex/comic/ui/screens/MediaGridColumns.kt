/*
 * Sets the column count from the available width on each layout pass. It then hands the cell
 * sizing to GridCells.Fixed.
 */
package com.altanex.comic.ui.screens

import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.ui.unit.Density

data class MediaGridColumns(
    val phoneColumns: Int,
) : GridCells {
    override fun Density.calculateCrossAxisCellSizes(
        availableSize: Int,
        spacing: Int,
    ): List<Int> = with(GridCells.Fixed(mediaColumnCount(availableSize.toDp(), phoneColumns))) {
        // Spacing is applied by the Fixed instance.
        calculateCrossAxisCellSizes(availableSize, spacing)
    }
}
