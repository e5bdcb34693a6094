/*
 * Turns pointer input on a scrollbar into slider actions: dragging the thumb, and pressing the
 * track to page or to jump. thumbDrag sends each vertical drag delta to the slider and reports
 * start, stop or cancel through the interaction source and the callback. trackPress compares the
 * press position with the thumb's pixel range and starts a job that either pages repeatedly or
 * centres the thumb on the pointer. For JumpToSpot, that job is restarted as the pointer moves.
 * Press and release interactions bracket every track gesture.
 */
package com.welterex.neo.ui.foundation.scrollbar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitVerticalDragOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.jewel.ui.component.styling.TrackClickBehavior

/**
 * Holding the track waits longer before the first repeat than between later repeats.
 */
private const val FIRST_PAGE_REPEAT_DELAY_MS = 300L

private const val NEXT_PAGE_REPEAT_DELAY_MS = 100L

internal fun Modifier.thumbDrag(
    interactionSource: MutableInteractionSource,
    onDragInteraction: (DragInteraction.Start?) -> Unit,
    slider: ScrollbarSlider,
) =
    pointerInput(interactionSource, slider) {
        awaitEachGesture {
            // The down is accepted even when another handler has already consumed it.
            val down = awaitFirstDown(requireUnconsumed = false)
            val dragInteraction = DragInteraction.Start()
            interactionSource.tryEmit(dragInteraction)
            onDragInteraction(dragInteraction)
            slider.onDragStarted()
            // drag returns true when the pointer lifts and false when the gesture is cancelled,
            // which picks Stop or Cancel below.
            val dragFinished = drag(down.id) { change ->
                slider.onDragDelta(change.positionChange().y)
                change.consume()
            }
            interactionSource.tryEmit(
                if (dragFinished) {
                    DragInteraction.Stop(dragInteraction)
                } else {
                    DragInteraction.Cancel(dragInteraction)
                },
            )
            // A null value tells the caller that no drag is active any more.
            onDragInteraction(null)
        }
    }

internal fun Modifier.trackPress(
    behavior: TrackClickBehavior,
    slider: ScrollbarSlider,
    interactionSource: MutableInteractionSource,
) =
    pointerInput(behavior, slider, interactionSource) {
        coroutineScope {
            // Declared outside awaitEachGesture, so a JumpToSpot job from an earlier gesture can
            // still be referenced and cancelled by a later move.
            var trackClickJob: Job? = null
            awaitEachGesture {
                val down = awaitFirstDown()
                val press = PressInteraction.Press(down.position)
                interactionSource.tryEmit(press)
                var pressedAtY = down.position.y
                // This is -1 above the thumb, 1 below it and 0 on it, so a press on the thumb
                // launches nothing.
                var direction = slider.directionTowards(pressedAtY)
                if (direction != 0)
                    // UNDISPATCHED runs the first page scroll or jump right away, before waiting
                    // for pointer movement.
                    trackClickJob = launch(start = CoroutineStart.UNDISPATCHED) {
                        when (behavior) {
                            TrackClickBehavior.NextPage ->
                                repeatPageScroll(slider, direction) { pressedAtY }
                            TrackClickBehavior.JumpToSpot -> slider.scrollToThumbCenteredAt(pressedAtY)
                        }
                    }
                try {
                    var change = awaitVerticalDragOrCancellation(down.id)
                    // A null change, meaning a cancel, or a lifted pointer ends the loop.
                    while (change?.pressed == true) {
                        pressedAtY = change.position.y
                        if (behavior == TrackClickBehavior.JumpToSpot) {
                            trackClickJob?.cancel()
                            trackClickJob =
                                launch { slider.scrollToThumbCenteredAt(pressedAtY) }
                        }
                        change = awaitVerticalDragOrCancellation(down.id)
                    }
                } finally {
                    // The finally block also runs on cancellation. Only paging is stopped here, so
                    // a jump in progress is left to finish.
                    if (behavior == TrackClickBehavior.NextPage) trackClickJob?.cancel()
                    interactionSource.tryEmit(PressInteraction.Release(press))
                }
            }
        }
    }

// Scrolls one page, then keeps paging while the pressed position stays on the same side of the thumb.
private suspend fun repeatPageScroll(
    slider: ScrollbarSlider,
    initialDirection: Int,
    getPressedAtY: () -> Float,
) {
    slider.scrollByPage(initialDirection)
    // Holding below the thumb pages at 0 ms, 300 ms, 400 ms, 500 ms and so on. It stops once the
    // thumb reaches or passes the pointer.
    delay(FIRST_PAGE_REPEAT_DELAY_MS.milliseconds)
    while (true) {
        val pressedAtY = getPressedAtY()
        val direction = slider.directionTowards(pressedAtY)
        if (direction == initialDirection) {
            slider.scrollByPage(direction)
            delay(NEXT_PAGE_REPEAT_DELAY_MS.milliseconds)
        } else break
    }
}

/**
 * A y equal to either end of the thumb's pixel range counts as on the thumb and gives 0.
 */
private fun ScrollbarSlider.directionTowards(y: Float): Int {
    val thumb = thumbPixels
    return when {
        y < thumb.first -> -1
        y > thumb.last -> 1
        else -> 0
    }
}
