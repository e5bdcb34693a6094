/*
 * Lays out at zero size, placing nothing, when a bounded max width is below the content's minimum
 * intrinsic width at the offered height; otherwise passes constraints through unchanged.
 */
package com.welterex.neo.ui.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints

/**
 * Collapses to zero size when the available width falls below the content's minimum intrinsic
 * width. Below the threshold the content is dropped, not compressed. Above the threshold the
 * modifier is transparent.
 */
public fun Modifier.collapseBelowMinWidth(): Modifier =
    layout { measurable, constraints ->
      val height = if (constraints.hasBoundedHeight) constraints.maxHeight else Constraints.Infinity
      // Unbounded width never collapses; minimum intrinsic 120 against maxWidth 100 collapses,
      // while 100 against 100 does not.
      if (constraints.hasBoundedWidth && measurable.minIntrinsicWidth(height) > constraints.maxWidth) {
        // The content is never measured here.
        layout(0, 0) {}
      } else {
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
      }
    }
