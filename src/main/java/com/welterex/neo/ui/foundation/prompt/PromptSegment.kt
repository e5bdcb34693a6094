package com.welterex.neo.ui.foundation.prompt

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.welterex.neo.ui.foundation.motion.Motion
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme

/**
 * 提示词工具栏分组里的一个功能选择器。
 */
class PromptSegment(
    val key: String,
    val readiness: PromptSegmentReadiness,
    val collapsedMaxWidth: Dp,
    val trailing: @Composable RowScope.() -> Unit = {},
    val content: @Composable (PromptSelectorSegmentState) -> Unit,
)

/*
 * Lays out and animates the selector segments of a prompt pill. Each segment is capped at a width
 * while collapsed, grows to its full text width when expanded, and fades and slides with its
 * visibility. The slot composable runs the presence, expansion and full-width animations. Its
 * custom layout reads those values each frame and writes the measured widths back into the shared
 * segment state. A neighbour's state can be passed as coveredBy, so its reachPx makes this slot's
 * text give way. PromptSelectorSegment draws the clickable surface and writes its active flag into
 * the same state.
 */
/**
 * Creates a [PromptSelectorSegmentState] with its own [MutableInteractionSource] and hover state.
 * [concaveStart] marks a segment whose start edge is concave.
 */
@Composable
fun rememberPromptSelectorSegmentState(
    concaveStart: Boolean = false,
): PromptSelectorSegmentState {
    // The source is remembered without a key, so the same source and hover state are kept when
    // concaveStart changes and the state object is rebuilt.
    val source = remember { MutableInteractionSource() }
    val hovered = source.collectIsHoveredAsState()
    return remember(concaveStart) {
        PromptSelectorSegmentState(source, hovered, concaveStart)
    }
}

/**
 * Sentinel for [PromptSelectorSegmentState.fullTargetPx] until the first measured pass.
 */
private const val UNMEASURED = -1

/**
 * Hosts a selector segment that is capped at [collapsedMaxWidth] while collapsed, grows to its
 * full width while expanded, and fades and slides in or out with [visible].
 */
@Composable
fun PromptSelectorSegmentSlot(
    state: PromptSelectorSegmentState,
    collapsedMaxWidth: Dp,
    modifier: Modifier = Modifier,
    visible: Boolean = true,
    coveredBy: PromptSelectorSegmentState? = null,
    gapToCover: Dp = 0.dp,
    startBleed: Dp = 0.dp,
    enterDelayMillis: Int = 0,
    exitDelayMillis: Int = 0,
    expansionBlocked: Boolean = false,
    leadingGap: Dp = 0.dp,
    content: @Composable () -> Unit,
) {
    // Writes the bleed into the shared state after each composition, because concaveBleed and the
    // measure pass read it from there rather than from this parameter.
    SideEffect { state.startBleed = startBleed }
    val maxWidth by animateDpAsState(
        targetValue = collapsedMaxWidth,
        animationSpec = Motion.short(),
    )
    // Starts at the current visibility, so a segment that is first composed as visible or hidden
    // does not animate on its first frame.
    val presence = remember { Animatable(if (visible) 1f else 0f) }
    LaunchedEffect(visible) {
        val delay = if (visible) enterDelayMillis else exitDelayMillis
        presence.animateTo(if (visible) 1f else 0f, Motion.short(delay))
    }
    // Expansion targets 1 only when the segment is expanded, visible and not blocked; any of those
    // failing collapses it back to 0.
    val target = if (state.expanded && visible && !expansionBlocked) 1f else 0f
    // Drops the post-release highlight after a short hold.
    LaunchedEffect(state.releaseHold) {
        if (state.releaseHold) {
            delay(PromptPillDefaults.ACTIVE_RELEASE_GRACE_MILLIS.milliseconds)
            state.releaseHold = false
        }
    }
    // Because measureSegmentSlot reads state.expansion.value during layout, each animation frame
    // re-measures the slot at the new width.
    LaunchedEffect(target) {
        state.expansion.animateTo(target, Motion.short())
    }

    val measuredFullPx = state.fullTargetPx
    LaunchedEffect(measuredFullPx) {
        // fullTargetPx is written only by the measure pass, so nothing animates until the segment
        // has been laid out at least once.
        if (measuredFullPx == UNMEASURED) return@LaunchedEffect
        // The first measured width snaps instead of animating, so the segment does not grow from
        // zero. Later text changes animate from the old width to the new one.
        if (state.fullPx.value == 0f) {
            state.fullPx.snapTo(measuredFullPx.toFloat())
        } else {
            state.fullPx.animateTo(measuredFullPx.toFloat(), Motion.short())
        }
    }
    val background = JewelTheme.globalColors.toolwindowBackground
    val bleed = concaveBleed(state)
    Box(
        modifier = modifier
            .zIndex(if (state.expansion.value > 0f) 1f else 0f)
            .graphicsLayer {
                // While hidden, fade out and slide back by the slot width, clipped.
                val hidden = 1f - presence.value
                alpha = presence.value
                // Slides back by the slot width as it hides. For example, slotPx 80 and presence
                // 0.25 give hidden 0.75, which gives translationX -60px.
                translationX = -state.slotPx * hidden
                clip = hidden > 0f
            }
            .onPlaced { state.originInRootPx = it.positionInRoot().x }
            .layout { measurable, constraints ->
                val geometry = SelectorSlotGeometry(bleed, maxWidth, coveredBy, gapToCover, leadingGap)
                measureSegmentSlot(measurable, constraints, state, presence.value, geometry)
            },
    ) {
        // The background is filled only while expanding, so the widened segment draws over the
        // neighbours it overlaps, helped by the zIndex raise above.
        Box(
            modifier = Modifier
                .clip(shape = state.shape)
                .background(color = if (state.expansion.value > 0f) background else Color.Transparent),
        ) {
            content()
        }
    }
}

private fun MeasureScope.measureSegmentSlot(
    measurable: Measurable,
    constraints: Constraints,
    state: PromptSelectorSegmentState,
    shown: Float,
    geometry: SelectorSlotGeometry,
): MeasureResult {
    val bleedPx = geometry.bleed.roundToPx()
    val gapPx = geometry.leadingGap.roundToPx()
    val cap = geometry.maxWidth.roundToPx()
    val available = constraints.maxWidth - gapPx
    // A hidden segment, or one without room for its minimum width, takes no space. Zeroing reachPx
    // also stops any segment it covers from reserving room for it.
    if (shown == 0f || available < minVisibleWidth(measurable, constraints, bleedPx, cap)) {
        state.overflowPx = 0
        state.reachPx = 0f
        state.contentEndPx = 0
        return layout(0, 0) {}
    }
    // The full text width excludes the bleed, which is added back when measuring the placeable.
    val measuredFull = measurable.maxIntrinsicWidth(Constraints.Infinity) - bleedPx
    state.fullTargetPx = measuredFull
    // Prefers the animated full width once it is non-zero, so text-length changes ease in. Before
    // that it falls back to the fresh measurement.
    val full = state.fullPx.value.takeIf { it > 0f }?.roundToInt() ?: measuredFull
    // The slot is the smallest of the full width, the cap and the room left. For example, full
    // 200, cap 120 and available 150 give natural 120 and overflowPx 80.
    val natural = min(full, min(cap, available))
    val expansion = state.expansion.value
    state.overflowPx = full - natural
    state.slotPx = natural

    val covering = geometry.coveredBy?.let { it.reachPx - geometry.gapToCover.toPx() } ?: 0f
    val textGap = if (state.concaveStart) PromptPillDefaults.concaveTextGap.toPx() else 0f
    val gapReservedPx = (covering - textGap).roundToInt().coerceIn(0, natural)
    // reachPx is how far this segment extends past its own slot. That is either its expansion
    // overflow (overflow 80 at expansion 0.5 gives 40) or whatever the covering neighbour reaches
    // beyond the slot.
    state.reachPx = max(
        state.overflowPx * expansion,
        max(covering - natural, 0f),
    )
    // While covered, the text gives up the covered part of the slot; otherwise it keeps the whole slot.
    val minText = if (gapReservedPx > 0) (min(full, natural) - gapReservedPx).coerceAtLeast(0) else natural
    // Interpolates the text width. For example, minText 120, full 200 and expansion 0.5 give 160.
    val intermediateWidth = minText + (full - minText) * expansion
    val withPad = intermediateWidth.roundToInt() + bleedPx
    val placeable = measurable.measure(
        Constraints(
            minWidth = withPad,
            maxWidth = withPad,
            minHeight = 0,
            maxHeight = constraints.maxHeight,
        ),
    )
    // The reserved gap shifts the content right while collapsed and shrinks to zero as it expands.
    // The bleed is drawn before the slot start, and the leading gap scales with presence. For
    // example, reserved 30, expansion 0.5, bleed 6 and gap 4 give x = 15 - 6 + 4 = 13.
    val x = (gapReservedPx * (1f - expansion)).roundToInt() - bleedPx + (gapPx * shown).roundToInt()
    state.contentEndPx = x + withPad
    // Reports only the slot width scaled by presence, so an expanded placeable wider than this
    // overflows onto neighbours instead of pushing them aside.
    return layout(((natural + gapPx) * shown).roundToInt(), placeable.height) {
        placeable.place(x, 0)
    }
}

/**
 * Smallest width the segment needs to be shown at all; zero when the width is unbounded.
 */
private fun minVisibleWidth(
    measurable: Measurable,
    constraints: Constraints,
    bleedPx: Int,
    maxSlotPx: Int,
): Int {
    // With unbounded width there is no minimum, so the segment is always shown.
    if (!constraints.hasBoundedWidth) return 0
    val height = if (constraints.hasBoundedHeight) constraints.maxHeight else Constraints.Infinity
    // Capping by the slot cap keeps a segment visible when its cap is below its minimum intrinsic
    // width.
    return min(measurable.minIntrinsicWidth(height) - bleedPx, maxSlotPx)
}

/**
 * Start bleed of [segment] when it has a concave start; zero otherwise.
 */
@Composable
private fun concaveBleed(segment: PromptSelectorSegmentState?): Dp =
    if (segment?.concaveStart == true) segment.startBleed else 0.dp

/**
 * One clickable part of a prompt pill. [segment] supplies the interaction source, shape and
 * concave bleed; when it is null a local interaction source and the default pill shape are used.
 * [active] keeps the surface lit.
 */
@Composable
fun PromptSelectorSegment(
    segment: PromptSelectorSegmentState?,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    active: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Without a segment state, a local source is used, so hover is not shared with any slot.
    val source = segment?.interactionSource ?: remember { MutableInteractionSource() }
    val shape = segment?.shape ?: PromptPillDefaults.shape
    val bleed = concaveBleed(segment)
    // A concave start pads by the bleed plus the text gap so the text clears the concave edge. The
    // end always uses the default padding.
    val horizontalPadding = if (bleed > 0.dp) {
        bleed + PromptPillDefaults.concaveTextGap
    } else {
        PromptPillDefaults.horizontalPadding
    }
    SideEffect { segment?.active = active }
    // Without an enabled click handler, the row stays hoverable on the same source, so the slot's
    // hover state keeps updating.
    val hoverModifier = if (enabled && onClick != null) {
        Modifier
            .promptHoverSurface(
                shape = shape,
                contentDescription = null,
                onClick = onClick,
                interactionSource = source,
                enabled = enabled,
                active = active || segment?.releaseHold == true,
            )
    } else {
        Modifier.hoverable(source)
    }

    Row(
        modifier = modifier.heightIn(min = promptPillHeight()).then(hoverModifier)
            .padding(
                start = horizontalPadding,
                top = PromptPillDefaults.verticalPadding,
                end = PromptPillDefaults.horizontalPadding,
                bottom = PromptPillDefaults.verticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(PromptPillDefaults.contentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DisabledContentColor(enabled, content)
    }
}
