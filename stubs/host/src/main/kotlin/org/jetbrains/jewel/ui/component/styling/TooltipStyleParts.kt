// Stand-in for the fuller tooltip metrics and style constructors of Jewel (org.jetbrains.jewel.ui.component.styling).
// This stand-in's tooltip keeps only padding, show delay, placement and colours: the corner, border and shadow sizes,
// the disappear delays and the auto-hide behaviour are accepted and not used, and read back as fixed values.
package org.jetbrains.jewel.ui.component.styling

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.unit.Dp
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

enum class TooltipAutoHideBehavior { Never, Normal }

@Suppress("UNUSED_PARAMETER", "FunctionName")
fun TooltipMetrics(
    contentPadding: PaddingValues,
    showDelay: Duration,
    cornerSize: CornerSize,
    borderWidth: Dp,
    shadowWidth: Dp,
    placement: TooltipPlacement,
    regularDisappearDelay: Duration,
    fullDisappearDelay: Duration,
): TooltipMetrics = TooltipMetrics(contentPadding, showDelay, placement)

val TooltipMetrics.regularDisappearDelay: Duration get() = 10.seconds

val TooltipMetrics.fullDisappearDelay: Duration get() = 30.seconds

val TooltipStyle.autoHideBehavior: TooltipAutoHideBehavior get() = TooltipAutoHideBehavior.Normal

@Suppress("UNUSED_PARAMETER", "FunctionName")
fun TooltipStyle(colors: TooltipColors, metrics: TooltipMetrics, autoHideBehavior: TooltipAutoHideBehavior): TooltipStyle =
    TooltipStyle(colors, metrics)
