/*
 * Draws a rounded loading bar sized to one line of text, filled with a horizontal
 * dim–highlight–dim gradient whose bright band moves with a phase value. The phase function comes
 * from the caller or from rememberShimmerPhase, and it is called only inside the draw lambda. The
 * Box's height comes from an invisible single-space text.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

private const val BAR_HEIGHT_FRACTION = 0.6f
private const val BAR_DIM_ALPHA = 0.12f
private const val BAR_HIGHLIGHT_ALPHA = 0.28f
private val BarCorner = 4.dp

/**
 * A single-line loading placeholder for a block of text: a rounded shimmer bar that
 * sweeps across the slot.
 *
 * The bar takes [widthFraction] of the available width and its height is derived from
 * [style], so it lines up with the copy it stands in for. Color defaults to the current
 * content color at low alpha.
 *
 * Pass a [phase] when several placeholders must move in lockstep; omit it for a
 * self-animating one.
 *
 * The whole bar is one shimmer gradient (dim, highlight, dim).
 */
@Composable
fun SkeletonLine(
    modifier: Modifier = Modifier,
    widthFraction: Float = 1f,
    style: TextStyle = LocalTextStyle.current,
    color: Color = LocalContentColor.current,
    phase: (() -> Float)? = null,
) {
    val sweep = phase ?: rememberShimmerPhase()
    val dim = color.copy(alpha = BAR_DIM_ALPHA)
    val highlight = color.copy(alpha = BAR_HIGHLIGHT_ALPHA)

    // Keyed on the phase function and both colors, so the draw lambda is rebuilt only when one of
    // them changes.
    val draw: DrawScope.() -> Unit = remember(sweep, dim, highlight) {
        {
            val barHeight = size.height * BAR_HEIGHT_FRACTION
            // Centers the bar vertically: a 20px-tall Box gives a 12px bar whose top is at 4px.
            val top = (size.height - barHeight) / 2f
            val frac = sweep()
            // The 240px band travels from fully off the left edge to the right edge.
            val span = size.width + 240f
            // With a width of 400, span is 640: phase 0 puts the band at -240..0, phase 0.5 at
            // 80..320, and phase 1 at 400..640.
            val band = frac * span - 240f
            // With the default clamp tiling, pixels outside the band take the dim end color, so
            // the rest of the bar stays dim.
            val brush = Brush.linearGradient(
                colors = listOf(dim, highlight, dim),
                start = Offset(band, 0f),
                end = Offset(band + 240f, 0f),
            )
            // The bar covers the Box's full width, which fillMaxWidth has already limited to
            // widthFraction.
            drawRoundRect(
                brush = brush,
                topLeft = Offset(0f, top),
                size = Size(size.width, barHeight),
                cornerRadius = CornerRadius(BarCorner.toPx()),
            )
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth(widthFraction)
            .drawBehind(draw),
    ) {
        // Zero-alpha copy of the line the bar stands in for: sets the bar's height from the
        // style's line metrics while drawing nothing itself.
        BasicText(
            text = " ",
            style = style,
            modifier = Modifier.alpha(0f),
        )
    }
}
