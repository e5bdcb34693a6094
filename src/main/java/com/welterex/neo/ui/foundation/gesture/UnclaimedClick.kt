/*
 * Reports taps that no descendant consumes, once per series of presses. Each gesture first runs
 * awaitUnclaimedClick, which follows down and up on the Initial pass and then reads the Final pass
 * for consumption. A free tap then runs awaitSeriesEnd, which absorbs further presses until a
 * quiet gap, and only after that is onClick called.
 */
package com.welterex.neo.ui.foundation.gesture

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.time.Duration

/**
 * Invokes [onClick] when a tap reaches this element without any other gesture consuming it.
 *
 * The rule:
 * - Observe the down and up on the `Initial` pass (before children) and compare their positions.
 * - After the up, look at the next `Final` pass event to check consumption state.
 * - If any change in that event is consumed, a descendant gesture claimed it — skip.
 * - If nobody consumed, the tap fell through to this element — count it as "tap outside."
 *
 * Once such a free tap is seen, [onClick] runs only after no new down arrives within
 * [seriesTimeout].
 */
fun Modifier.onUnclaimedClick(seriesTimeout: Duration, onClick: () -> Unit): Modifier =
    pointerInput(seriesTimeout, onClick) {
        // Presses absorbed by awaitSeriesEnd never get their own check, so a double tap produces a
        // single onClick.
        awaitEachGesture {
            if (awaitUnclaimedClick()) {
                awaitSeriesEnd(seriesTimeout)
                onClick()
            }
        }
    }

/**
 * Suspends until one tap completes (down + optional move + up), then:
 * - Returns `true` if this was a "free" tap (nobody consumed the following `Final` pass event).
 * - Returns `false` if the tap was canceled, moved beyond the touch slop, or was consumed by a
 *   descendant (e.g. a `clickable` child).
 */
private suspend fun AwaitPointerEventScope.awaitUnclaimedClick(): Boolean {
    val first = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)

    // A null result, from a canceled or otherwise unfinished press, ends the check with no click.
    val second = waitForUpOrCancellation(PointerEventPass.Initial)
        ?: return false // canceled — not a tap

    // For example, a down at (10, 10) and an up at (16, 18) are 10 px apart, which counts as a
    // move only when touchSlop is below 10.
    val moved = (second.position - first.position).getDistance() > viewConfiguration.touchSlop

    if (moved) return false // drag, not tap

    // Now that we know it's a plain tap, look at the Final pass — this is where every gesture
    // detector that cares about consuming has already done so.
    val finalEvent = awaitPointerEvent(PointerEventPass.Final)
    val anyConsumedInSeries = finalEvent.changes.any { it.isConsumed }
    return !anyConsumedInSeries
}

/** Waits until no new down arrives within [seriesTimeout], following each new down to its end. */
private suspend fun AwaitPointerEventScope.awaitSeriesEnd(seriesTimeout: Duration) {
    while (true) {
        // The timeout is truncated to whole milliseconds, and the wait restarts after each
        // absorbed press ends. With 300 ms, a press made at 200 and released at 250 delays onClick
        // until at least 550.
        val down = withTimeoutOrNull(seriesTimeout.inWholeMilliseconds) {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        }
        if (down == null) return
        // The result is ignored, so a canceled press also just restarts the wait.
        waitForUpOrCancellation(PointerEventPass.Initial)
        // A new press arrived within the timeout; once it ends, start waiting again.
    }
}
