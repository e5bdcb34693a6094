/*
 * Maps a MotionEdge to the Compose alignments and the reverse edge that MotionTransitions needs.
 */
@file:JvmName("MotionTransitionsKt")

package com.welterex.neo.ui.foundation.motion

import androidx.compose.ui.Alignment

/**
 * Every edge except Bottom, including Start and End, maps to Top.
 */
internal fun MotionEdge.vertical(): Alignment.Vertical =
    if (this == MotionEdge.Bottom) Alignment.Bottom else Alignment.Top

/**
 * Every edge except End, including Top and Bottom, maps to Start.
 */
internal fun MotionEdge.horizontal(): Alignment.Horizontal =
    if (this == MotionEdge.End) Alignment.End else Alignment.Start

/**
 * Applying opposite twice gives back the original edge.
 */
internal fun MotionEdge.opposite(): MotionEdge = when (this) {
    MotionEdge.Top -> MotionEdge.Bottom
    MotionEdge.Bottom -> MotionEdge.Top
    MotionEdge.Start -> MotionEdge.End
    MotionEdge.End -> MotionEdge.Start
}
