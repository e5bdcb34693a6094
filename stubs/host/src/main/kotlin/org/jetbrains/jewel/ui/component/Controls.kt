// Stand-in for Jewel's small controls (org.jetbrains.jewel.ui.component): Divider, TextField, SimpleListItem,
// ExternalLink, IndeterminateHorizontalProgressBar, Tooltip and VerticalScrollbar, drawn with Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle
import org.jetbrains.jewel.ui.component.styling.TooltipStyle
import org.jetbrains.jewel.ui.theme.menuStyle
import org.jetbrains.jewel.ui.theme.scrollbarStyle
import org.jetbrains.jewel.ui.theme.tooltipStyle

@Composable
fun Divider(
    orientation: Orientation,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    thickness: Dp = 1.dp,
) {
    val lineColor = color.takeOrElse { JewelTheme.globalColors.borders.normal }
    val sized = when (orientation) {
        Orientation.Horizontal -> modifier.height(thickness)
        Orientation.Vertical -> modifier.width(thickness)
    }
    Box(sized.background(lineColor))
}

@Composable
fun TextField(
    state: TextFieldState,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    val focused by interactionSource.collectIsFocusedAsState()
    val colors = JewelTheme.globalColors
    val style = LocalTextStyle.current
    // A disabled or read-only field is drawn here with the same border and text colours as an
    // enabled one, unlike Jewel, which shows disabled fields in greyed colours.
    BasicTextField(
        state = state,
        modifier = modifier,
        enabled = enabled,
        readOnly = readOnly,
        interactionSource = interactionSource,
        textStyle = style.copy(color = style.color.takeOrElse { LocalContentColor.current }),
        cursorBrush = SolidColor(colors.text.normal),
        lineLimits = androidx.compose.foundation.text.input.TextFieldLineLimits.SingleLine,
        decorator = { inner ->
            Row(
                Modifier
                    .border(1.dp, if (focused) colors.outlines.focused else colors.borders.normal, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.weight(1f)) { inner() }
                trailingIcon?.invoke()
            }
        },
    )
}

@Composable
fun SimpleListItem(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    active: Boolean = true,
) {
    val background = when {
        selected && active -> JewelTheme.menuStyle.colors.itemBackgroundHovered
        selected -> JewelTheme.globalColors.borders.normal
        else -> Color.Transparent
    }
    Box(modifier.background(background, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
        Text(text, maxLines = 1)
    }
}

@Composable
fun ExternalLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The external mark is the text character "↗" added to the label, unlike Jewel, which draws an
    // external link icon after the text.
    Text(
        text = "$text ↗",
        modifier = modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick),
        color = JewelTheme.globalColors.outlines.focused,
        textDecoration = TextDecoration.Underline,
    )
}

@Composable
fun IndeterminateHorizontalProgressBar(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "progress")
    val phase by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "phase")
    val track = JewelTheme.globalColors.borders.normal
    val bar = JewelTheme.globalColors.outlines.focused
    Canvas(modifier.height(4.dp)) {
        drawRect(track)
        val barWidth = size.width / 3
        val start = -barWidth + phase * (size.width + barWidth)
        drawRect(bar, Offset(start.coerceAtLeast(0f), 0f), size.copy(width = (start + barWidth).coerceAtMost(size.width) - start.coerceAtLeast(0f)))
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(
    tooltip: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    style: TooltipStyle = JewelTheme.tooltipStyle,
    tooltipPlacement: TooltipPlacement = style.metrics.placement,
    content: @Composable () -> Unit,
) {
    TooltipArea(
        tooltip = {
            Box(
                Modifier
                    .background(style.colors.background, RoundedCornerShape(4.dp))
                    .border(1.dp, style.colors.border, RoundedCornerShape(4.dp))
                    .padding(style.metrics.contentPadding),
            ) {
                androidx.compose.runtime.CompositionLocalProvider(LocalContentColor provides style.colors.content) { tooltip() }
            }
        },
        modifier = modifier,
        delayMillis = style.metrics.showDelay.inWholeMilliseconds.toInt(),
        tooltipPlacement = tooltipPlacement,
        content = content,
    )
}

/** A vertical scrollbar over [scrollState], drawn by Compose foundation's scrollbar in the style's colours and sizes. */
@Composable
fun VerticalScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
    style: ScrollbarStyle = JewelTheme.scrollbarStyle,
    keepVisible: Boolean = false,
) {
    val visibility = style.scrollbarVisibility
    val shown = keepVisible || scrollState.isScrollInProgress || scrollState.canScrollForward || scrollState.canScrollBackward
    androidx.compose.foundation.VerticalScrollbar(
        adapter = rememberScrollbarAdapter(scrollState),
        modifier = modifier.fillMaxHeight().padding(visibility.trackPadding),
        style = androidx.compose.foundation.ScrollbarStyle(
            minimalHeight = style.metrics.minThumbLength,
            thickness = visibility.trackThickness - 7.dp,
            shape = RoundedCornerShape(style.metrics.thumbCornerSize),
            hoverDurationMillis = visibility.thumbColorAnimationDuration.inWholeMilliseconds.toInt(),
            unhoverColor = if (shown) style.colors.thumbBackground else Color.Transparent,
            hoverColor = style.colors.thumbBackgroundActive,
        ),
    )
}
