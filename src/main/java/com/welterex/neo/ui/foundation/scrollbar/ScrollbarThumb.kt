/*
 * Paints a scrollbar thumb behind its content: a rounded-rectangle fill and, when a border is
 * needed, a one-hairline stroke. The fill is inset by the full stroke width so the two never
 * overlap, and the stroke's outer edge sits on the element bounds.
 */
package com.welterex.neo.ui.foundation.scrollbar

import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

/**
 * Stroke width in dp, converted to pixels inside the draw scope, so at density 2 it becomes 2px.
 */
private val ThumbBorderWidth = 1.dp

/**
 * Draws a rounded rectangle scrollbar thumb with an optional border stroke.
 *
 * Both the fill and the stroke are drawn inside the element bounds so the
 * thumb stays within the track. The border is only drawn when its color
 * differs from the background color.
 */
fun Modifier.drawScrollbarThumb(
    background: Color,
    border: Color,
    cornerSize: CornerSize,
    density: Density,
): Modifier = this.drawBehind {
    // When both colors are equal, borderPx is 0, so the fill covers the whole element and no
    // stroke is drawn.
    val hasBorder = background != border
    val borderPx = if (hasBorder) ThumbBorderWidth.toPx() else 0f
    // Resolves the corner size against the current element size and density, so the radius tracks
    // the thumb as it resizes.
    val corner = cornerSize.toPx(size, density)

    // Fill: size shrinks by border width on each axis so the background never
    // covers the border area. The corner radius is reduced accordingly and
    // never drops below zero.
    drawRoundRect(
        color = background,
        topLeft = Offset(borderPx, borderPx),
        size = Size(
            size.width - 2 * borderPx,
            size.height - 2 * borderPx,
        ),
        cornerRadius = CornerRadius((corner - borderPx / 2).coerceAtLeast(0f)),
    )

    // Border stroke: Stroke(width) inside a rect draws half the width on each
    // side of the path center-line. To place the stroke's outer edge exactly
    // at the element boundary, the center-line must be at borderPx / 2.
    // Size shrinks by one full borderPx (half on each side) and the path is
    // offset by borderPx / 2. The path corner radius equals the element's
    // corner.
    if (hasBorder) {
        // Example: with a 2px border on a 10x40px thumb, the fill spans 2..8 by 2..38, and the
        // stroke centers at 1 and covers 0..2, so the stroke and fill meet without a gap.
        drawRoundRect(
            color = border,
            topLeft = Offset(borderPx / 2, borderPx / 2),
            size = Size(
                size.width - borderPx,
                size.height - borderPx,
            ),
            cornerRadius = CornerRadius(corner),
            style = Stroke(width = borderPx),
        )
    }
}
