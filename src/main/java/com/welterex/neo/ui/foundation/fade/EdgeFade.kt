/*
 * Paints a fade in the given color behind the content along its left, right and bottom edges,
 * leaving the top edge clear. Three gradient strips cover the two sides and the bottom, each at
 * full color on its inner edge and transparent at the outer edge. Two stretched radial quarters
 * fill the bottom corners so the strips meet without seams.
 */
package com.welterex.neo.ui.foundation.fade

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp

fun Modifier.panelEdgeFade(
    color: Color,
    side: Dp,
    bottom: Dp,
): Modifier = drawBehind {
    val cornerWidth = side.toPx()
    val cornerHeight = bottom.toPx()
    // The side strips stop at fadeTop so they don't overlap the corner pieces drawn below it.
    val fadeTop = size.height - cornerHeight
    val rightStart = size.width - cornerWidth
    val transparent = color.copy(alpha = 0f)
    drawRect(
        brush = Brush.horizontalGradient(
            0f to transparent,
            1f to color,
            startX = 0f,
            endX = cornerWidth,
        ),
        topLeft = Offset.Zero,
        size = Size(width = cornerWidth, height = fadeTop),
    )
    drawRect(
        brush = Brush.horizontalGradient(
            0f to color,
            1f to transparent,
            startX = rightStart,
            endX = size.width,
        ),
        topLeft = Offset(rightStart, 0f),
        size = Size(width = cornerWidth, height = fadeTop),
    )
    drawRect(
        brush = Brush.verticalGradient(
            0f to color,
            1f to transparent,
            startY = fadeTop,
            endY = size.height,
        ),
        topLeft = Offset(cornerWidth, fadeTop),
        size = Size(width = rightStart - cornerWidth, height = cornerHeight),
    )
    // Bottom corners: a radial quarter stretched horizontally so it joins the side and bottom fades.
    listOf(
        Offset(cornerWidth, fadeTop) to -cornerHeight,
        Offset(rightStart, fadeTop) to 0f,
    ).forEach { (center, leftOffset) ->
        withTransform({
            // Turns the square cell and its circular gradient into an ellipse cornerWidth wide and
            // cornerHeight high. For example, with cornerWidth 32 px and cornerHeight 48 px, the
            // left cell spans -16 to 32 and scales by 0.667 about x=32 to span 0 to 32. This
            // divides by cornerHeight, so bottom must be above zero.
            scale(cornerWidth / cornerHeight, 1f, center)
        }) {
            drawRect(
                brush = Brush.radialGradient(
                    0f to color,
                    1f to transparent,
                    center = center,
                    radius = cornerHeight,
                ),
                topLeft = Offset(center.x + leftOffset, fadeTop),
                size = Size(cornerHeight, cornerHeight),
            )
        }
    }
}
