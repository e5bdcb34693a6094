/*
 * Draws text with a moving highlight and makes layers fade in and out, both driven by a sweep
 * value that repeats from 0 to 1. rememberShimmerPhase turns an infinite transition into a lambda.
 * ShimmerText and shimmerPulse call that lambda only while drawing, so each frame redraws the text
 * or layer without recomposing it. Callers can pass one phase lambda to several surfaces so that
 * they move together.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import com.welterex.neo.ui.foundation.motion.Motion

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/** A single swept value in `0f..1f` that shimmer surfaces sample each frame. */
@Composable
fun rememberShimmerPhase(): () -> Float {
    val transition = rememberInfiniteTransition()
    val phase = transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = Motion.ambientLoop(),
    )
    // Keyed on the animated state object, so the same lambda survives recompositions; reading
    // phase.value inside it moves the per-frame read into drawing.
    return remember(phase) { { phase.value } }
}

/** Gently breathes the layer alpha across the 50-100% band as [phase]
 * travels through `0f..1f`. */
fun Modifier.shimmerPulse(phase: () -> Float): Modifier = graphicsLayer {
    // Read inside the graphicsLayer block, so phase changes update alpha without recomposition.
    alpha = shimmerPulseAlpha(phase())
}

/** Pure piecewise-linear mapping of [phase] in `0f..1f` into the
 * `0.5f..1f` breathing band: full alpha at both ends, half alpha at the
 * midpoint. */
fun shimmerPulseAlpha(phase: Float): Float {
    // Triangle wave: phase 0.25 or 0.75 gives 0.5, which maps to alpha 0.75.
    val triangle = if (phase <= 0.5f) 1f - phase * 2f else (phase - 0.5f) * 2f
    return 0.5f + 0.5f * triangle
}

/**
 * A text run with a slowly travelling highlight sweeping across the glyphs.
 *
 * The text is drawn once in an offscreen layer; a dim-highlight-dim gradient
 * band is then drawn over it with [BlendMode.SrcIn], so the gradient only
 * shows where the glyphs are.
 */
@Composable
fun ShimmerText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = LocalTextStyle.current,
    /**
     * Optional shared sweep position in `0f..1f`. Pass one
     * [rememberShimmerPhase] value to several surfaces to animate them
     * in step. When null, this composable animates its own.
     */
    phase: (() -> Float)? = null,
) {
    // Stays 0 until the first layout, so the first frame sweeps only the 240px band; onTextLayout
    // then sets it, and the draw lambda reads it again.
    var textWidthPx by remember { mutableFloatStateOf(0f) }
    val sweepPhase = phase ?: rememberShimmerPhase()

    // The glyph ink is opaque black, so under SrcIn these alphas become the visible text alpha.
    val dimmed = color.copy(alpha = ShimmerTextDefaults.DimAlpha)
    val highlight = color.copy(alpha = ShimmerTextDefaults.HighlightAlpha)
    BasicText(
        text = text,
        modifier = modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                // Glyphs must be in the offscreen layer before the SrcIn rectangle, which keeps
                // only the pixels where ink exists.
                drawContent()
                // The highlight band is 240px wide and starts fully left of the text.
                val start = sweepPhase() * (textWidthPx + ShimmerTextDefaults.BandWidthPx) - ShimmerTextDefaults.BandWidthPx
                // For a 360px text at phase 0.5, start = 0.5 × 600 − 240 = 60, so the band covers
                // 60..300. At phase 1, start equals the width, just past the right edge.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(dimmed, highlight, dimmed),
                        start = Offset(start, 0f),
                        end = Offset(start + ShimmerTextDefaults.BandWidthPx, 0f),
                    ),
                    blendMode = BlendMode.SrcIn,
                )
            },
        // Opaque ink so SrcIn picks up the gradient's own alpha.
        style = style.merge(TextStyle(color = Color.Black)),
        onTextLayout = { layout: TextLayoutResult -> textWidthPx = layout.size.width.toFloat() },
        overflow = overflow,
        maxLines = maxLines,
    )
}
