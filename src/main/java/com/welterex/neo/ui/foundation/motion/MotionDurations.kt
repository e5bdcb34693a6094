/*
 * Holds the millisecond durations that both Motion's tween factories and MotionPace's presets
 * read, so a change here alters both.
 */
package com.welterex.neo.ui.foundation.motion

/** Duration scale in milliseconds: Short / Medium / Long / AmbientLoop. */
object MotionDurations {
    const val Short: Int = 160

    const val Medium: Int = 220

    const val Long: Int = 320

    /** Period of one ambient loop cycle. */
    const val AmbientLoop: Int = 1_600
}
