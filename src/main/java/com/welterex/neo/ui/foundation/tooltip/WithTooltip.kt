/*
 * Wraps content in a Jewel tooltip only when tooltip content is supplied, and otherwise shows the
 * content directly. Style defaults to the current Jewel theme's tooltip style, and placement
 * defaults to that style's metrics, so passing a custom style also changes the default placement.
 */
package com.welterex.neo.ui.foundation.tooltip

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.TooltipStyle
import org.jetbrains.jewel.ui.theme.tooltipStyle

/**
 * [Tooltip] that renders nothing extra when [tooltip] is null.
 *
 * Passing `null` here degrades to a plain pass-through of [content].
 */
@Composable
public fun WithTooltip(
    tooltip: (@Composable () -> Unit)?,
    modifier: Modifier = Modifier,
    style: TooltipStyle = JewelTheme.tooltipStyle,
    placement: TooltipPlacement = style.metrics.placement,
    content: @Composable () -> Unit,
) {
    // With a null tooltip, modifier, style and placement are all ignored, so the modifier never
    // reaches bare content.
    if (tooltip == null) {
        content()
    } else {
        Tooltip(
            tooltip = tooltip,
            modifier = modifier,
            style = style,
            tooltipPlacement = placement,
            content = content,
        )
    }
}
