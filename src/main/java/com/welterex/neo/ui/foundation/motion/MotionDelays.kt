package com.welterex.neo.ui.foundation.motion

/** Delays in milliseconds. */
object MotionDelays {
    /** Overlap between consecutive motions. */
    const val Overlap: Int = 60

    /** Stagger between consecutive items. */
    const val Stagger: Int = 90
}
