package com.welterex.neo.ui.foundation.motion

/**
 * Which edge a motion originates from.
 */
enum class MotionEdge { Start, End, Top, Bottom }
