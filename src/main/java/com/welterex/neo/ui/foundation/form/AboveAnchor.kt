/*
 * Offsets a popup using only the anchor bounds and popup height, ignoring window size and layout
 * direction.
 */
package com.welterex.neo.ui.foundation.form

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Places a popup above its anchor, left-aligned with it and separated from it by [gap] pixels. */
internal class AboveAnchor(private val gap: Int) : PopupPositionProvider {
    /**
     * Anchor top 200, popup height 50 and gap 8 give y = 142; a popup taller than the space above
     * gets a negative y.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset = IntOffset(
        x = anchorBounds.left,
        y = anchorBounds.top - popupContentSize.height - gap,
    )
}
