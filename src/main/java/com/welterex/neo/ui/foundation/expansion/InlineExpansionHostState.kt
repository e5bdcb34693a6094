/*
 * Keeps at most one expanded target at a time, with show replacing it and hide clearing it only
 * for the current one. The hover flag is reset whenever the target changes or a scroll is
 * recorded. A recorded scroll position stays until the pointer moves more than 2px from it.
 */
package com.welterex.neo.ui.foundation.expansion

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Expansion coordination state: the expanded target, whether its expansion is hovered, and scroll tracking.
 */
@Stable
class InlineExpansionHostState {
  internal var expandedTarget: ExpansionTarget? by mutableStateOf(null)
    private set

  internal var expansionHovered: Boolean by mutableStateOf(false)

  /**
   * This is a plain field rather than snapshot state, so writing it triggers no recomposition.
   */
  internal var coordinates: LayoutCoordinates? = null

  internal var scrolledAt: Offset? by mutableStateOf(null)
    private set

  /**
   * A scroll always drops the hover flag, even when the pointer stays over the expansion.
   */
  internal fun scrolled(at: Offset) { scrolledAt = at; expansionHovered = false }

  // Clears the scroll position once the pointer has moved more than 2px away from it.
  internal fun moved(to: Offset) { scrolledAt?.let { if ((it - to).getDistance() > 2f) scrolledAt = null } }

  /** Expand [target], replacing any other expanded target. */
  internal fun show(target: ExpansionTarget) {
    // The hover flag is kept only when the same target is shown again.
    if (expandedTarget !== target) expansionHovered = false
    expandedTarget = target
  }

  internal fun hide(target: ExpansionTarget) {
    // Identity comparison means a hide from a target that has already been replaced does nothing.
    if (expandedTarget === target) { expandedTarget = null; expansionHovered = false }
  }
}
