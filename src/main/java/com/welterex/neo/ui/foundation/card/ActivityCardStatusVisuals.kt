package com.welterex.neo.ui.foundation.card

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

import com.welterex.neo.ui.foundation.text.UiText

/**
 * Trailing status indicator for an [ActivityCard]. [label] is optional [UiText]; [shimmer] and
 * [pulse] are off by default.
 */
@Immutable
data class ActivityCardStatusVisuals(
    val label: UiText?,
    val color: Color,
    val shimmer: Boolean = false,
    val pulse: Boolean = false,
)
