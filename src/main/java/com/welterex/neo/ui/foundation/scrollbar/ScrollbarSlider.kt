/*
 * The scrollbar's state and geometry. ScrollbarLook is one frame's visibility and interaction
 * state, and picks the thumb, thumb border and track colours of a Jewel scrollbar style.
 * ScrollbarSlider maps the adapter's scroll offset onto the track: where the thumb sits in
 * pixels, and which scroll offset a drag, a page step or a jump asks for.
 */
package com.welterex.neo.ui.foundation.scrollbar

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.styling.ScrollbarColors

/** One frame's state: always-visible style, hovered, dragged, scrolling, shown and expanded. */
internal data class ScrollbarLook(
    val alwaysVisible: Boolean,
    val hovered: Boolean,
    val dragged: Boolean,
    val scrolling: Boolean,
    val shown: Boolean,
    val expanded: Boolean,
)

/** A hidden thumb is transparent; a hovered or dragged one takes the active colour. */
internal fun ScrollbarColors.thumb(look: ScrollbarLook): Color = when {
    !look.shown -> Color.Transparent
    look.expanded -> thumbBackgroundActive
    else -> thumbBackground
}

internal fun ScrollbarColors.thumbBorder(look: ScrollbarLook): Color = when {
    !look.shown -> Color.Transparent
    look.expanded -> thumbBorderActive
    else -> thumbBorder
}

internal fun ScrollbarColors.track(look: ScrollbarLook): Color =
    if (look.expanded) trackBackgroundExpanded else trackBackground

/**
 * The thumb over a track of [trackSize] pixels: its length is the visible share of the content,
 * at least [minThumbLength], and its start the scrolled share of the free track.
 */
internal class ScrollbarSlider(
    private val adapter: ScrollbarAdapter,
    private val trackSize: () -> Int,
    private val minThumbLength: Float,
    private val scope: CoroutineScope,
) {
    private val scrollRange: Double get() = (adapter.contentSize - adapter.viewportSize).coerceAtLeast(0.0)

    val canScroll: Boolean get() = scrollRange > 0

    private val thumbLength: Double
        get() {
            val track = trackSize().toDouble()
            if (adapter.contentSize <= 0.0) return track
            return (track * adapter.viewportSize / adapter.contentSize).coerceIn(minOf(minThumbLength.toDouble(), track), track)
        }

    private val freeTrack: Double get() = (trackSize() - thumbLength).coerceAtLeast(0.0)

    private fun thumbStartFor(offset: Double): Double =
        if (scrollRange == 0.0) 0.0 else offset / scrollRange * freeTrack

    private fun offsetFor(thumbStart: Double): Double =
        if (freeTrack == 0.0) 0.0 else thumbStart.coerceIn(0.0, freeTrack) / freeTrack * scrollRange

    /** The pixels the thumb covers, first to last. */
    val thumbPixels: IntRange
        get() {
            val start = thumbStartFor(adapter.scrollOffset)
            return start.roundToInt() until (start + thumbLength).roundToInt()
        }

    // Thumb start at drag start plus the deltas so far; it may run past the track's ends.
    private var dragThumbStart = 0.0

    fun onDragStarted() {
        dragThumbStart = thumbStartFor(adapter.scrollOffset)
    }

    fun onDragDelta(delta: Float) {
        dragThumbStart += delta
        val target = offsetFor(dragThumbStart)
        scope.launch { adapter.scrollTo(target) }
    }

    /** Scrolls one viewport towards [direction] (-1 up, 1 down). */
    suspend fun scrollByPage(direction: Int) {
        adapter.scrollTo((adapter.scrollOffset + direction * adapter.viewportSize).coerceIn(0.0, scrollRange))
    }

    /** Scrolls so that the thumb's centre sits at [y]. */
    suspend fun scrollToThumbCenteredAt(y: Float) {
        adapter.scrollTo(offsetFor(y - thumbLength / 2))
    }
}
