/*
 * Builds a Compose shape whose end edge is a full semicircle and whose start edge is cut by an
 * inward semicircle of the same radius.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Pill (fully rounded) on the end side; an inward semicircular notch on the start side.
 */
internal object ConcaveStartPillShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The radius is half the height. For example, a 100x20 size gives r = 10, so each arc
        // spans the full height.
        val r = size.height / 2f
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width - r, 0f)
            // This arc runs clockwise from the top (-90°) through 180° to the bottom, tracing the
            // convex end cap inside the rightmost 2r square.
            arcTo(
                rect = Rect(size.width - 2 * r, 0f, size.width, size.height),
                startAngleDegrees = -90f,
                sweepAngleDegrees = 180f,
                forceMoveTo = false,
            )
            lineTo(0f, size.height)
            // The negative sweep runs counter-clockwise from the bottom through 0° to the top
            // around x = 0. The arc therefore bulges into the shape and carves the notch.
            arcTo(
                rect = Rect(-r, 0f, r, size.height),
                startAngleDegrees = 90f,
                sweepAngleDegrees = -180f,
                forceMoveTo = false,
            )
            // The arc already ends at (0, 0), so close only seals the path.
            close()
        }
        return Outline.Generic(path)
    }
}
