/*
 * Draws a small circle in one colour, either filled or as a 1dp ring, and can optionally fade it
 * through a shimmer phase. The size, pulse and paint modifiers are chained onto the caller's
 * modifier in a fixed order.
 */
package com.welterex.neo.ui.foundation.dot

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.text.rememberShimmerPhase
import com.welterex.neo.ui.foundation.text.shimmerPulse

/**
 * Circular status indicator. [outlined] draws a hollow ring instead of a filled dot; [pulse] fades the dot with the
 * given shimmer [phase], or a remembered one if none is passed.
 */
@Composable
fun StatusDot(
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 6.dp,
    outlined: Boolean = false,
    pulse: Boolean = false,
    phase: (() -> Float)? = null,
) {
    // A phase passed in by the caller is used as is, so several dots given the same phase pulse
    // together; without one, each dot remembers its own phase.
    val pulsing = if (pulse) Modifier.shimmerPulse(phase ?: rememberShimmerPhase()) else Modifier
    val paint = if (outlined) Modifier.border(1.dp, color, CircleShape) else Modifier.background(color, CircleShape)
    // The size comes first so the circle gets its bounds, and the pulse sits before the paint so
    // it wraps the fill or ring it draws.
    Box(modifier = modifier.size(size).then(pulsing).then(paint))
}
