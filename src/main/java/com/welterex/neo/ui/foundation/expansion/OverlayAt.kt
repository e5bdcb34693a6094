/*
 * Positions a popup relative to its anchor by a fixed offset.
 */
package com.welterex.neo.ui.foundation.expansion

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * A position provider that places the popup at [offset] from the anchor's top-left, clamped so it does not extend
 * past the window's right edge.
 */
internal class OverlayAt(private val offset: IntOffset) : PopupPositionProvider {
  override fun calculatePosition(
    anchorBounds: IntRect,
    windowSize: IntSize,
    layoutDirection: LayoutDirection,
    popupContentSize: IntSize,
  ): IntOffset {
    val at = anchorBounds.topLeft + offset
    // Suppose the window is 800 wide and the popup is 300 wide, so maxX is 500. An anchor at x 450
    // plus an offset of 100 gives 550, which is clamped to 500. A popup wider than the window gets
    // 0.
    val maxX = (windowSize.width - popupContentSize.width).coerceAtLeast(0)
    // Only x is clamped; y may still run past the bottom edge.
    return IntOffset(at.x.coerceAtMost(maxX), at.y)
  }
}
