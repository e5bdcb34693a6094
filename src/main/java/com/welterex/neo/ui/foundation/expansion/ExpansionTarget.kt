/*
 * Holds the mutable description of one anchor surface, which a host reads when it shows that
 * surface's expansion.
 */
package com.welterex.neo.ui.foundation.expansion

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

/**
 * One surface an expansion may anchor to. Holds its screen [offset]/[size], the resting content [surface] colour,
 * its [shape], the [expansion] content, the [onClick] handler and the [onScroll] callback, all as snapshot state.
 */
@Stable
class ExpansionTarget {
  /**
   * Every field is snapshot state, so composables that read a field recompose when it is
   * reassigned. A new target starts with zero offset and size, a transparent surface, a rectangle
   * shape and no-op content and callbacks until its owner fills them in.
   */
  var offset by mutableStateOf(IntOffset.Zero)
  var size by mutableStateOf(IntSize.Zero)
  var surface by mutableStateOf(Color.Transparent)
  var shape by mutableStateOf<Shape>(RectangleShape)
  var expansion by mutableStateOf<@Composable () -> Unit>({})
  var onClick by mutableStateOf({})
  var onScroll by mutableStateOf<(Offset) -> Unit>({})
}
