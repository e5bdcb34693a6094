/*
 * Draws a disclosure tab: a tab row with an expansion panel that opens above it, both framed so
 * their borders join into one outline. DisclosureTab reads LocalAccordionSlot and either follows
 * the slot's shared expansion state with animation or shows the expansion directly from its own
 * expanded flag. Both parts are DisclosurePanel instances. Each clips its background to a shape
 * rounded only on the closed edge, then overlays sideBorders, which strokes the sides and the
 * closed edge by hand so the open edge gets no border. Panels with a rounded top are flagged
 * through the DisclosureRoundedTop semantics key.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.motion.MotionEdge
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import com.welterex.neo.ui.foundation.theme.NeoShapes
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * Lays the expansion out above the tab row, so the content grows upward from the tab. When the
 * accordion slot supplies an expansion state, that state drives visibility and animation, and the
 * expanded argument only reaches the tab lambda; otherwise expanded alone decides whether the
 * expansion shows, with no animation.
 */
@Composable
public fun DisclosureTab(
    expanded: Boolean,
    onToggle: (() -> Unit)?,
    tab: @Composable (expanded: Boolean) -> Unit,
    expansion: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    val slot = LocalAccordionSlot.current
    val routed = slot.expansion
    // The row counts as expanded while the expansion is shown or animating either way, so it stays
    // square and joined to the panel until a collapse finishes: currentState true with targetState
    // false mid-collapse still gives true.
    val rowExpanded = if (routed != null) {
        routed.currentState || routed.targetState
    } else {
        expanded
    }
    Column(modifier = modifier) {
        if (routed != null) {
            AnimatedVisibility(
                visibleState = routed,
                enter = MotionTransitions.expand(MotionEdge.Bottom, fade = false),
                exit = MotionTransitions.collapse(MotionEdge.Bottom, fade = false),
            ) {
                // When stacked below another tab the expansion's top corners become square, so it
                // meets that tab flush.
                DisclosureExpansion(closeTop = slot.stackedBelowTab, content = expansion)
            }
        } else if (expanded) {
            DisclosureExpansion(closeTop = slot.stackedBelowTab, content = expansion)
        }
        // An expanded row is open on both edges and fully square; a collapsed row is open at the
        // bottom with a rounded top, squared instead when stacked below another tab.
        DisclosureTabRow(
            expanded = rowExpanded,
            closeTop = slot.stackedBelowTab && !rowExpanded,
            onToggle = onToggle,
            content = { tab(expanded) },
        )
    }
}

// Marks panels whose top edge is drawn with rounded corners.
public val DisclosureRoundedTop: SemanticsPropertyKey<Boolean> = SemanticsPropertyKey("DisclosureRoundedTop")

/**
 * Lets semantics blocks write the DisclosureRoundedTop flag as a plain property.
 */
public var SemanticsPropertyReceiver.roundedTop: Boolean by DisclosureRoundedTop

/**
 * Read by DisclosureTab for stacking and a shared expansion state; being compositionLocalOf,
 * readers recompose when a provider supplies a different slot.
 */
public val LocalAccordionSlot: ProvidableCompositionLocal<AccordionSlot> =
    compositionLocalOf { AccordionSlot(false, null) }

@Composable
public fun DisclosurePanel(
    openEdge: OpenEdge,
    modifier: Modifier = Modifier,
    background: Color = JewelTheme.globalColors.panelBackground,
    backdrop: Color? = null,
    borderWidth: Dp = DisclosureTabDefaults.borderWidth,
    cornerRadius: Dp = DisclosureTabDefaults.cornerRadius,
    content: @Composable () -> Unit,
) {
    val shape = closedEdgeShape(openEdge, cornerRadius)
    // True only for a top-closed panel with a nonzero radius, so a stacked panel whose radius was
    // set to 0 reports false even though its top edge is closed.
    val roundedTopEdge = openEdge == OpenEdge.Bottom && cornerRadius > 0.dp
    val markedModifier = modifier.semantics {
        roundedTop = roundedTopEdge
    }
    // The backdrop fills the whole frame behind the clipped panel, so it shows through where the
    // rounded corners are cut away.
    val frameModifier = if (backdrop == null) markedModifier else markedModifier.background(backdrop)
    Box(modifier = frameModifier) {
        Box(
            modifier = Modifier
                .clip(shape)
                .background(background),
            content = { content() },
        )
        // Placed last and sized to the outer box, so the border is drawn over the clipped content
        // rather than under it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .sideBorders(borderWidth, JewelTheme.globalColors.borders.normal, shape, openEdge),
        )
    }
}

/**
 * Rounds only the edge opposite the open one: OpenEdge.Bottom gives rounded top corners,
 * OpenEdge.Top rounded bottom corners, and OpenEdge.Both square corners all round.
 */
private fun closedEdgeShape(openEdge: OpenEdge, cornerRadius: Dp): RoundedCornerShape = when (openEdge) {
    OpenEdge.Top -> NeoShapes.bottom(cornerRadius)
    OpenEdge.Bottom -> NeoShapes.top(cornerRadius)
    OpenEdge.Both -> NeoShapes.none
}

@Composable
private fun DisclosureTabRow(
    expanded: Boolean,
    closeTop: Boolean,
    onToggle: (() -> Unit)?,
    content: @Composable () -> Unit,
) {
    // Remembered so the same interaction source survives recomposition; with indication and role
    // null the click shows no press effect and announces no role.
    val source = remember { MutableInteractionSource() }
    DisclosurePanel(
        openEdge = if (expanded) OpenEdge.Both else OpenEdge.Bottom,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("disclosure-tab-row")
            .then(
                if (onToggle == null) {
                    // With no onToggle the row is not clickable at all.
                    Modifier
                } else {
                    Modifier.clickable(
                        interactionSource = source,
                        indication = null,
                        role = null,
                        onClick = onToggle,
                    )
                },
            ),
        cornerRadius = if (closeTop) 0.dp else DisclosureTabDefaults.cornerRadius,
        content = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = DisclosureTabDefaults.tabHeight)
                    .padding(top = DisclosureTabDefaults.tabTopPadding),
                contentAlignment = Alignment.CenterStart,
                content = { content() },
            )
        },
    )
}

/**
 * Always open at its bottom edge, where it meets the tab row drawn below it, and rounded at the
 * top unless closeTop squares it.
 */
@Composable
private fun DisclosureExpansion(
    closeTop: Boolean,
    content: @Composable () -> Unit,
) {
    DisclosurePanel(
        openEdge = OpenEdge.Bottom,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("disclosure-tab-expansion"),
        cornerRadius = if (closeTop) 0.dp else DisclosureTabDefaults.cornerRadius,
        content = {
            Box(modifier = Modifier.fillMaxWidth(), content = { content() })
        },
    )
}

// Draws the left and right borders, plus the closed edge with its rounded corners.
private fun Modifier.sideBorders(
    width: Dp,
    color: Color,
    shape: RoundedCornerShape,
    openEdge: OpenEdge,
): Modifier = drawBehind {
    // A stroke is centered on its path, so insetting by half the width keeps the whole line inside
    // the bounds; a 2px stroke is drawn at x = 1.
    val stroke = width.toPx()
    val inset = stroke / 2f
    val closeTop = openEdge == OpenEdge.Bottom
    val closeBottom = openEdge == OpenEdge.Top
    // Only a closed edge's radius shortens the side lines, and the start corner's radius is used
    // for both corners of that edge.
    val topRadius =
        if (closeTop) shape.topStart.toPx(size, this) else 0f
    val bottomRadius =
        if (closeBottom) shape.bottomStart.toPx(size, this) else 0f
    drawLine(color, Offset(inset, topRadius), Offset(inset, size.height - bottomRadius), stroke)
    drawLine(
        color,
        Offset(size.width - inset, topRadius),
        Offset(size.width - inset, size.height - bottomRadius),
        stroke,
    )
    if (closeTop) drawTopEdge(color, stroke, inset, topRadius)
    if (closeBottom) drawBottomEdge(color, stroke, inset, bottomRadius)
}

/**
 * The arcs have radius minus inset and their box starts at inset, so the left arc's center sits at
 * (radius, radius); with radius 8px and a 1px stroke it runs from (0.5, 8), where the side line
 * ends, around to (8, 0.5), where the top line begins.
 */
private fun DrawScope.drawTopEdge(color: Color, stroke: Float, inset: Float, radius: Float) {
    // A radius smaller than the inset would give a negative size, so it is clamped to zero and the
    // arcs vanish.
    val arcRadius = (radius - inset).coerceAtLeast(0f)
    val diameter = Size(arcRadius * 2f, arcRadius * 2f)
    drawLine(color, Offset(radius, inset), Offset(size.width - radius, inset), stroke)
    // Angles run clockwise from the positive x axis, so 180 to 270 covers the upper-left quarter
    // and 270 to 360 the upper-right.
    drawArc(
        color = color,
        startAngle = 180f,
        sweepAngle = 90f,
        useCenter = false,
        topLeft = Offset(inset, inset),
        size = diameter,
        style = Stroke(stroke),
    )
    drawArc(
        color = color,
        startAngle = 270f,
        sweepAngle = 90f,
        useCenter = false,
        topLeft = Offset(size.width - inset - arcRadius * 2f, inset),
        size = diameter,
        style = Stroke(stroke),
    )
}

/**
 * Mirrors drawTopEdge at the bottom: 90 to 180 covers the lower-left corner and 0 to 90 the
 * lower-right, with the arc boxes placed upward from size.height minus inset.
 */
private fun DrawScope.drawBottomEdge(color: Color, stroke: Float, inset: Float, radius: Float) {
    val arcRadius = (radius - inset).coerceAtLeast(0f)
    val diameter = Size(arcRadius * 2f, arcRadius * 2f)
    drawLine(color, Offset(radius, size.height - inset), Offset(size.width - radius, size.height - inset), stroke)
    drawArc(
        color = color,
        startAngle = 90f,
        sweepAngle = 90f,
        useCenter = false,
        topLeft = Offset(inset, size.height - inset - arcRadius * 2f),
        size = diameter,
        style = Stroke(stroke),
    )
    drawArc(
        color = color,
        startAngle = 0f,
        sweepAngle = 90f,
        useCenter = false,
        topLeft = Offset(size.width - inset - arcRadius * 2f, size.height - inset - arcRadius * 2f),
        size = diameter,
        style = Stroke(stroke),
    )
}
