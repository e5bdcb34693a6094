/*
 * Lays out one or two panes side by side, with a draggable divider between them when a second pane
 * is given. The row's measured width and the first pane's share of it are kept as state. Dragging
 * the divider updates that share, and each recomposition clamps it and turns it into weights for
 * both panes.
 */
package com.welterex.neo.ui.foundation.layout

import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Cursor

@Composable
fun ResizableRow(
    gap: Dp,
    first: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier,
    initialFraction: Float = ResizableRowDefaults.InitialFraction,
    firstWidthRange: ClosedRange<Dp> = 0.dp..Dp.Infinity,
    second: (@Composable (Modifier) -> Unit)? = null,
) {
    val density = LocalDensity.current
    // Stays 0 until onSizeChanged reports the first measurement, and bounded() treats 0 as width
    // unknown.
    val totalWidth = remember { mutableIntStateOf(0) }
    val fraction = remember { mutableFloatStateOf(initialFraction) }

    // Keeps the first pane's weight within [0.2, 0.8] and, once the row width is known, within firstWidthRange.
    fun Float.bounded(): Float {
        if (totalWidth.intValue <= 0) return coerceIn(ResizableRowDefaults.MinFraction, 0.8f)
        val minWeight = maxOf(ResizableRowDefaults.MinFraction, with(density) { firstWidthRange.start.toPx() } / totalWidth.intValue)
        val maxWeight = minOf(0.8f, with(density) { firstWidthRange.endInclusive.toPx() } / totalWidth.intValue)
        // When the range's start needs more than the upper limit allows, the upper limit wins:
        // with a 1000 px row and a 900 px minimum, min is 0.9 and max is 0.8, so 0.8 is used.
        return if (minWeight > maxWeight) maxWeight else coerceIn(minWeight, maxWeight)
    }

    val state = rememberDraggableState { delta ->
        if (totalWidth.intValue > 0) {
            // Delta is in pixels, so dividing by width gives a weight change: 0.5 plus 50/1000
            // gives 0.55. Bounding first makes the drag start from the shown position.
            fraction.floatValue = (fraction.floatValue.bounded() + delta / totalWidth.intValue).bounded()
        }
    }

    val boundedFraction = fraction.floatValue.bounded()

    Row(
        modifier = modifier.onSizeChanged { totalWidth.intValue = it.width },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With no second pane, the first pane fills the row and the fraction is ignored.
        first(if (second == null) Modifier.weight(1f).fillMaxHeight() else Modifier.weight(boundedFraction).fillMaxHeight())
        if (second != null) {
            Box(
                modifier = Modifier
                    .width(gap)
                    .fillMaxHeight()
                    .pointerHoverIcon(PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)))
                    .draggable(state = state, orientation = Orientation.Horizontal),
            )
            // The two weights add up to 1, and the gap box's fixed width sits outside them.
            second(Modifier.weight(1f - boundedFraction).fillMaxHeight())
        }
    }
}
