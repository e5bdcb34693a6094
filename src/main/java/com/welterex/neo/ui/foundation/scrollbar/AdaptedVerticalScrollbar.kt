/*
 * Draws a vertical scrollbar for any ScrollableState, with thumb size and position supplied by a
 * Jewel ScrollbarAdapter. AdaptedVerticalScrollbar works out visibility from scroll progress,
 * hover, drag and a linger delay, then packs that state into a ScrollbarLook for ScrollbarTrack.
 * ScrollbarTrack animates thickness and colors and builds a ScrollbarSlider over the adapter. It
 * lays out a single thumb child through thumbMeasurePolicy. The track height is shared state: each
 * measure pass writes it into trackSize, and the slider reads it back through a lambda.
 * lastDragInteraction is also shared: the thumb drag callback writes it, and both isDragged and
 * the dispose-time Cancel emit read it.
 */
package com.welterex.neo.ui.foundation.scrollbar

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainWidth
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.motion.MotionEasings
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle
import org.jetbrains.jewel.ui.component.styling.ScrollbarVisibility
import org.jetbrains.jewel.ui.component.styling.TrackClickBehavior
import org.jetbrains.jewel.ui.theme.scrollbarStyle

/**
 * Tag attached to the thumb box of [AdaptedVerticalScrollbar], so tests can
 * find the thumb through `onNodeWithTag`.
 */
const val ADAPTED_SCROLLBAR_THUMB_TEST_TAG = "adaptedScrollbarThumb"

/**
 * A vertical scrollbar bound to any [androidx.compose.foundation.gestures.ScrollableState],
 * driven by a standalone Jewel [ScrollbarAdapter].
 *
 * [scrollState] feeds the visibility logic — shown while scrolling or
 * hovered, linger-then-fade when idle — and receives wheel events over the
 * scrollbar. The [adapter] supplies the thumb size and position.
 *
 * @param adapter Adapter supplying thumb size and position.
 * @param scrollState The scrollable subject; pass the same state that drives
 *   the container's scroll.
 * @param modifier [Modifier] for layout placement of the entire scrollbar
 *   (track + thumb).
 * @param style [ScrollbarStyle]; defaults to
 *   [org.jetbrains.jewel.foundation.theme.JewelTheme.scrollbarStyle].
 * @param keepVisible When `true`, a scrollbar that is already shown stays
 *   shown. Default `false`.
 * @param trackClickBehavior How click-on-track events are handled; defaults
 *   to the style's [ScrollbarStyle.trackClickBehavior].
 * @param interactionSource Shared between the track and the thumb drag, so
 *   hover and drag state feed the visibility logic.
 */
@Composable
public fun AdaptedVerticalScrollbar(
    adapter: ScrollbarAdapter,
    scrollState: ScrollableState,
    modifier: Modifier = Modifier,
    style: ScrollbarStyle = JewelTheme.scrollbarStyle,
    keepVisible: Boolean = false,
    trackClickBehavior: TrackClickBehavior = style.trackClickBehavior,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    // Tracks the drag-start interaction so we can pair the [Cancel] emit on
    // dispose: if the scrollbar leaves composition mid-drag, the dragged
    // state would otherwise never be released.
    var lastDragInteraction by remember { mutableStateOf<DragInteraction.Start?>(null) }
    // Keyed on interactionSource, so onDispose runs both when the scrollbar leaves composition and
    // when a different source is passed in. In the second case the Cancel goes to the old source,
    // which is the one that saw the Start.
    DisposableEffect(interactionSource) {
        onDispose {
            lastDragInteraction?.let { lastStart ->
                val cancel = DragInteraction.Cancel(lastStart)
                // tryEmit is used because onDispose cannot suspend; the cancel is attempted
                // without waiting on the source.
                interactionSource.tryEmit(cancel)
            }
            // Cleared so that a replacement source does not inherit a Start that was never emitted
            // on it.
            lastDragInteraction = null
        }
    }

    // Visibility-gating state, sourced from [scrollState]/[interactionSource].
    val isHovered by interactionSource.collectIsHoveredAsState()
    // derivedStateOf makes readers recompose only when the Boolean flips, not on every new Start
    // object stored in lastDragInteraction.
    val isDragged by remember {
        derivedStateOf { lastDragInteraction != null }
    }

    // Starts hidden, so the scrollbar first appears on scroll, drag or hover activity.
    var scrollbarShown by remember { mutableStateOf(false) }

    val visibilityStyle = style.scrollbarVisibility
    // An AlwaysVisible style makes the scrollbar permanently active, so the linger-then-hide
    // branch below never runs for it.
    val activeScrollIndicators = visibilityStyle is ScrollbarVisibility.AlwaysVisible
    val isItemsScrolling = scrollState.isScrollInProgress || isDragged
    // keepVisible only holds an already-shown bar; with scrollbarShown false the term is false, so
    // keepVisible alone never makes a hidden bar appear.
    val isActive = activeScrollIndicators || isItemsScrolling || (keepVisible && scrollbarShown)
    // Any change to these keys cancels the running effect, including a pending delay. Hiding
    // therefore happens only after lingerDuration passes with no key change, for example a full
    // linger with no hover and no scroll.
    LaunchedEffect(isActive, isHovered, isDragged) {
        when {
            isActive || isHovered -> scrollbarShown = true
            isDragged -> {
                // Pinned: keep visible during drag, do not linger.
            }
            else -> {
                // If scrolling resumes before the delay ends, the effect is restarted and this
                // assignment is never reached.
                delay(visibilityStyle.lingerDuration)
                scrollbarShown = false
            }
        }
    }

    // The last value is true only while the bar is shown and also hovered or dragged. When
    // scrollbarShown is false, it is false whatever the pointer does.
    val look = ScrollbarLook(
        activeScrollIndicators,
        isHovered,
        isDragged,
        isItemsScrolling,
        scrollbarShown,
        scrollbarShown && (isHovered || isDragged),
    )

    // The callback stores each drag Start, so the DisposableEffect above can pair it with a
    // Cancel.
    ScrollbarTrack(
        adapter = adapter,
        scrollState = scrollState,
        interactionSource = interactionSource,
        onDragInteraction = { lastDragInteraction = it },
        style = style,
        trackClickBehavior = trackClickBehavior,
        look = look,
        modifier = modifier,
    )
}

/**
 * Layout-leaf composable that ties together:
 * - thumb-size measurement ([thumbMeasurePolicy]),
 * - track-region padding ([Modifier.padding]),
 * - thumb drag handling ([Modifier.thumbDrag]),
 * - track-click scrolling ([Modifier.trackPress]),
 * - hover observation ([Modifier.hoverable]),
 * - wheel scrolling of [scrollState] ([Modifier.scrollable], vertical with
 *   `reverseDirection = true`),
 * - the animated track background and thumb thickness.
 *
 * @param adapter Adapter supplying the thumb's size and position.
 * @param scrollState Subject of the [androidx.compose.foundation.gestures.scrollable]
 *   modifier on the track.
 * @param interactionSource Source for hover/drag interactions, shared with
 *   the wrapping [AdaptedVerticalScrollbar]'s visibility logic.
 * @param onDragInteraction Callback invoked with the drag-start interaction,
 *   so the wrapping [AdaptedVerticalScrollbar] can pair the [Cancel] emit on
 *   dispose with the right `Start` interaction.
 * @param style [ScrollbarStyle] supplying colors, metrics and visibility.
 * @param trackClickBehavior How click-on-track events are handled.
 * @param look Snapshot of visibility/interaction state — drives the
 *   colors and thickness of thumb & track.
 * @param modifier [Modifier] for layout placement.
 */
@Composable
private fun ScrollbarTrack(
    adapter: ScrollbarAdapter,
    scrollState: ScrollableState,
    interactionSource: MutableInteractionSource,
    onDragInteraction: (DragInteraction.Start?) -> Unit,
    style: ScrollbarStyle,
    trackClickBehavior: TrackClickBehavior,
    look: ScrollbarLook,
    modifier: Modifier = Modifier,
) {
    // Supplies the thicknesses, paddings, durations and linger time used below.
    val visibilityStyle = style.scrollbarVisibility

    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    // Moves between the normal and expanded thickness over expandAnimationDuration, linearly, so
    // the thumb widens gradually rather than jumping.
    val trackThickness by animateDpAsState(
        targetValue = if (look.expanded) {
            visibilityStyle.trackThicknessExpanded
        } else {
            visibilityStyle.trackThickness
        },
        animationSpec = Motion.timed(
            durationMillis = visibilityStyle.expandAnimationDuration.inWholeMilliseconds.toInt(),
            easing = MotionEasings.linear,
        ),
        label = "scrollbarThickness",
    )

    // Track padding pulls the thumb inset from the track edges; a thumb with
    // a distinct border color uses the bordered padding.
    val thumbColor = style.colors.thumb(look)
    val thumbBorderColor = style.colors.thumbBorder(look)
    // The when compares the two colors for equality: matching thumb and border colors take
    // trackPadding, differing colors take trackPaddingWithBorder.
    val trackPadding: PaddingValues = if (look.expanded) {
        visibilityStyle.trackPaddingExpanded
    } else {
        when (thumbColor) {
            thumbBorderColor -> visibilityStyle.trackPadding
            else -> visibilityStyle.trackPaddingWithBorder
        }
    }
    // The thumb width is the animated track thickness minus left and right padding, in pixels. For
    // example, a 14dp track with 2dp on each side at density 2 gives (14 − 2 − 2) × 2 = 20px. The
    // value is recomputed on every animation frame.
    val thicknessPx = with(density) {
        (trackThickness - trackPadding.calculateLeftPadding(layoutDirection) -
            trackPadding.calculateRightPadding(layoutDirection)).roundToPx()
    }

    // Written from the measure pass, never from composition; the slider reads it lazily, so a
    // height change does not recreate the slider.
    var trackSize by remember { mutableIntStateOf(0) }
    // Converted to pixels once per composition and passed to the slider as its minimum thumb
    // length.
    val minimumThumbThickness = with(density) { style.metrics.minThumbLength.toPx() }
    val scope = rememberCoroutineScope()
    // The slider survives recomposition and is rebuilt only when the adapter, the minimum length
    // or the coroutine scope changes.
    val slider = remember(adapter, minimumThumbThickness, scope) {
        ScrollbarSlider(
            adapter,
            { trackSize },
            minimumThumbThickness,
            scope,
        )
    }

    // The track color fades over trackColorAnimationDuration whenever style.colors.track(look)
    // yields a new target.
    val trackColor by animateColorAsState(
        targetValue = style.colors.track(look),
        animationSpec = Motion.timed(
            durationMillis = visibilityStyle.trackColorAnimationDuration.inWholeMilliseconds.toInt(),
            easing = MotionEasings.linear,
        ),
        label = "scrollbarTrack",
    )
    // Read here so that both the thumb drawing and the track background can depend on it.
    val canScroll = slider.canScroll
    // A new policy is created whenever thicknessPx changes, which happens on each thickness
    // animation frame, so the layout remeasures with the new width.
    val measurePolicy = remember(slider, thicknessPx) {
        thumbMeasurePolicy(slider, thicknessPx) { trackSize = it }
    }

    // The background and the wheel scrollable come before padding and so cover the full bounds.
    // hoverable and trackPress come after padding and so see only the inset area. With
    // reverseDirection true, a downward wheel turn scrolls scrollState forward.
    Layout(
        content = {
            ScrollbarThumbBox(
                look = look,
                visibility = visibilityStyle,
                background = thumbColor,
                border = thumbBorderColor,
                canScroll = canScroll,
                style = style,
                dragModifier = { Modifier.thumbDrag(interactionSource, onDragInteraction, slider) },
            )
        },
        modifier = modifier
            // Keeps the scrollbar hidden from assistive technology.
            .semantics { hideFromAccessibility() }
            .then(
                if (look.shown && canScroll && look.expanded) {
                    // The track is painted only when the bar is shown, the content can scroll and
                    // the bar is expanded; otherwise no background modifier is added.
                    Modifier.background(trackColor)
                } else {
                    Modifier
                },
            )
            // Wheel events over the scrollbar scroll [scrollState].
            .then(
                Modifier.scrollable(
                    state = scrollState,
                    orientation = Orientation.Vertical,
                    reverseDirection = true,
                ),
            )
            .padding(trackPadding)
            .hoverable(interactionSource)
            .trackPress(trackClickBehavior, slider, interactionSource),
        measurePolicy = measurePolicy,
    )
}

/**
 * The thumb: a tagged box drawing the animated thumb colors when the
 * content can scroll, followed by the drag modifier from [dragModifier].
 */
@Composable
private fun ScrollbarThumbBox(
    look: ScrollbarLook,
    visibility: ScrollbarVisibility,
    background: Color,
    border: Color,
    canScroll: Boolean,
    style: ScrollbarStyle,
    dragModifier: () -> Modifier,
) {
    // The same duration serves both the thumb fill and the border color.
    val durationMs = visibility.thumbColorAnimationDuration.inWholeMilliseconds.toInt()
    // Colors animate for an always-visible scrollbar or while the scrollbar
    // is hidden; otherwise they change at once.
    val animated = visibility is ScrollbarVisibility.AlwaysVisible || !look.shown
    // A hidden always-visible scrollbar lingers before its colors change.
    val delayMs = if (visibility is ScrollbarVisibility.AlwaysVisible && !look.shown) {
        // Example: an AlwaysVisible style that is not shown waits lingerDuration before fading.
        // Any other visibility, or a shown bar, starts its color change at once.
        visibility.lingerDuration.inWholeMilliseconds.toInt()
    } else {
        0
    }
    // The two color animations share one spec. Example: a shown bar that is not AlwaysVisible gets
    // duration 0 and delay 0, so new colors land on the next frame.
    val colorAnimationSpec: FiniteAnimationSpec<Color> =
        Motion.timed(
            durationMillis = if (animated) durationMs else 0,
            delayMillis = delayMs,
            easing = MotionEasings.linear,
        )
    val animatedThumbColor by animateColorAsState(
        targetValue = background,
        animationSpec = colorAnimationSpec,
        label = "scrollbarThumb",
    )
    val animatedThumbBorderColor by animateColorAsState(
        targetValue = border,
        animationSpec = colorAnimationSpec,
        label = "scrollbarThumbBorder",
    )
    val density = LocalDensity.current
    Box(
        modifier = Modifier
            .testTag(ADAPTED_SCROLLBAR_THUMB_TEST_TAG)
            .then(
                if (canScroll) {
                    // The thumb shape is drawn only when the content can scroll, using the
                    // animated colors and the style's corner size.
                    Modifier.drawScrollbarThumb(
                        animatedThumbColor,
                        animatedThumbBorderColor,
                        style.metrics.thumbCornerSize,
                        density,
                    )
                } else {
                    // With nothing to scroll, the box is still laid out and keeps the drag
                    // modifier; it just draws nothing.
                    Modifier
                },
            )
            .then(dragModifier()),
    )
}

/**
 * [MeasurePolicy] for the thumb: reports the track height through
 * [onTrackSize], measures the thumb at the length of
 * [ScrollbarSlider.thumbPixels] and places it at the trailing edge, offset
 * to the start of those pixels.
 *
 * @param slider Source of [ScrollbarSlider.thumbPixels] for size and offset.
 * @param thumbThickness Cross-axis thickness of the thumb in pixels.
 * @param onTrackSize Called with `constraints.maxHeight`.
 */
private fun thumbMeasurePolicy(
    slider: ScrollbarSlider,
    thumbThickness: Int,
    onTrackSize: (Int) -> Unit,
): MeasurePolicy = object : MeasurePolicy {
    // There is always one measurable here, the ScrollbarThumbBox, so first() below finds it.
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // The height is reported before thumbPixels is read, so the slider can use the height of
        // this pass.
        onTrackSize(constraints.maxHeight)

        val thumbPixels = slider.thumbPixels
        // thumbPixels is an inclusive range, so its length is last + 1 − first. For example,
        // 10..49 gives 40px. A range with last below first gives zero or less, which is clamped to
        // 0 below.
        val thumbLength = thumbPixels.run { last + 1 - first }
        // Fixed constraints force the thumb to exactly this width and length. constrainWidth keeps
        // the width within the parent's bounds, including a negative thickness after padding.
        val thumb = measurables.first().measure(
            constraints = Constraints.fixed(
                width = constraints.constrainWidth(thumbThickness),
                height = thumbLength.coerceAtLeast(0),
            ),
        )
        // The layout is only as wide as the thumb (within constraints) but spans the full
        // available height.
        val width = constraints.constrainWidth(thumb.width)

        return layout(
            width = width,
            height = constraints.maxHeight,
        ) {
            // place does not mirror for layout direction, so x = width − thumb.width always puts
            // the thumb at the right edge. y starts it at the first pixel of its range.
            thumb.place(
                x = width - thumb.width,
                y = thumbPixels.first,
            )
        }
    }
}
