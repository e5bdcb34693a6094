/*
 * A pace is either spring-driven Natural or fixed-duration Timed. Because the interface is sealed,
 * a when over it, such as offsetSpec, must handle both cases.
 */
package com.welterex.neo.ui.foundation.motion

/**
 * Mutually exclusive pacing modes: a spring-driven [Natural] pace or an explicit [Timed] one.
 */
sealed interface MotionPace {
    /** Spring-driven pace with no fixed duration. */
    data object Natural : MotionPace

    /** Single [Motion] duration, optional delay in milliseconds. */
    data class Timed(
        val durationMillis: Int,
        val delayMillis: Int = 0,
    ) : MotionPace

    /**
     * The presets carry no delay. Medium and Long mirror MotionDurations in the same way that
     * Short does.
     */
    companion object {
        /** Same as `MotionDurations.Short` to lean on the canonical scale. */
        val short: Timed = Timed(MotionDurations.Short)
        val medium: Timed = Timed(MotionDurations.Medium)
        val Long: Timed = Timed(MotionDurations.Long)
    }
}
