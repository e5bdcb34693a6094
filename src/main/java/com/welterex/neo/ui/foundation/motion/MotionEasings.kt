/*
 * Names Motion's easing curves: standard is the default for timed tweens, and linear drives
 * ambientLoop at a constant speed through each cycle.
 */
package com.welterex.neo.ui.foundation.motion

import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing

/**
 * Easing curves: standard / linear.
 *
 * [standard] is `FastOutSlowInEasing`.
 *
 * [linear] is `LinearEasing`, used for ambient loops.
 */
object MotionEasings {
    val standard: Easing = FastOutSlowInEasing
    val linear: Easing = LinearEasing
}
