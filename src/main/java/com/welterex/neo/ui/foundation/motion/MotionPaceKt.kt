/*
 * Turns a MotionPace into concrete animation specs. Timed paces go through Motion.timed, so they
 * get the standard easing along with their own duration and delay. offsetSpec uses a spring for
 * Natural and that tween for Timed, typed to IntOffset for slide transitions.
 */
@file:JvmName("MotionPaceKt")

package com.welterex.neo.ui.foundation.motion

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.IntOffset
import androidx.compose.animation.core.VisibilityThreshold

/** Build the [FiniteAnimationSpec] for this pace. */
fun <T> MotionPace.Timed.spec(): FiniteAnimationSpec<T> =
    Motion.timed(durationMillis = durationMillis, delayMillis = delayMillis)

/**
 * Derive the `IntOffset` spec for slide transitions from this pace.
 *
 * `Natural` → spring without bounce.
 * `Timed` → tween with the pace's duration and delay.
 */
fun MotionPace.offsetSpec(): FiniteAnimationSpec<IntOffset> = when (this) {
    // The spring ignores any delay. With IntOffset's visibility threshold, it settles once it is
    // within that threshold of the target.
    MotionPace.Natural -> spring(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = Spring.StiffnessMediumLow,
        visibilityThreshold = IntOffset.VisibilityThreshold,
    )
    is MotionPace.Timed -> spec()
}
