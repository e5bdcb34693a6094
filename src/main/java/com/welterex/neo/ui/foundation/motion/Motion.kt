/*
 * Builds Compose animation specs from the shared duration and easing constants. short, medium and
 * long all go through timed, so each one gives a tween with the standard easing unless timed is
 * called directly with another easing. Any delay runs before the animation starts. instant returns
 * a snap spec that jumps straight to the target. ambientLoop wraps a linear 1600 ms tween in an
 * infinite restart, so each cycle jumps back to the start value instead of reversing.
 */
package com.welterex.neo.ui.foundation.motion

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween

/**
 * Factory for animation specs built on [MotionDurations] and [MotionEasings].
 */
object Motion {

    /**
     * Example: short(delayMillis = 60) waits 60 ms and then runs a 160 ms tween, so it takes 220
     * ms in total.
     */
    fun <T> short(delayMillis: Int = 0): FiniteAnimationSpec<T> =
        timed(durationMillis = MotionDurations.Short, delayMillis = delayMillis)

    fun <T> medium(delayMillis: Int = 0): FiniteAnimationSpec<T> =
        timed(durationMillis = MotionDurations.Medium, delayMillis = delayMillis)

    fun <T> long(delayMillis: Int = 0): FiniteAnimationSpec<T> =
        timed(durationMillis = MotionDurations.Long, delayMillis = delayMillis)

    /**
     * Build a tween spec using [MotionEasings.standard] by default. Pass a different [easing]
     * to override it.
     */
    fun <T> timed(
        durationMillis: Int,
        delayMillis: Int = 0,
        easing: Easing = MotionEasings.standard,
    ): FiniteAnimationSpec<T> = tween(
        durationMillis = durationMillis,
        delayMillis = delayMillis,
        easing = easing,
    )

    /**
     * Zero-duration spec.
     */
    fun <T> instant(): FiniteAnimationSpec<T> = snap()

    /**
     * Repeat-forever spec used by ambient loops, restarting a linear tween each cycle.
     */
    fun <T> ambientLoop(): InfiniteRepeatableSpec<T> = infiniteRepeatable(
        animation = tween(
            durationMillis = MotionDurations.AmbientLoop,
            easing = MotionEasings.linear,
        ),
        repeatMode = RepeatMode.Restart,
    )
}
