/*
 * Computes a popup offset from the window size alone; anchorBounds and layoutDirection never
 * affect the result.
 */
package com.altanex.comic.ui.components

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// Centers the popup on a fixed point of the window and keeps it inside the window bounds.
internal object ShareSuccessPosition : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Fixed fractions of the window give the anchor point: a 1000x2000 window puts it at (532,
        // about 757).
        val complaintAnchorX = windowSize.width * 0.532f
        val complaintAnchorY = windowSize.height * 0.3786946f
        // Half the popup size is subtracted so the popup's center lands on the anchor; a 200-wide
        // popup gets x = 432.
        val x = complaintAnchorX - popupContentSize.width / 2f
        val y = complaintAnchorY - popupContentSize.height / 2f
        // Each upper bound is floored at 0, so coerceIn always gets a valid range when the popup
        // is larger than the window, and the offset becomes 0.
        return IntOffset(
            x.toInt().coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
            y.toInt().coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
        )
    }
}
