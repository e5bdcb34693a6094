package com.welterex.neo.ui.foundation.card

import androidx.compose.runtime.Immutable

import org.jetbrains.jewel.ui.icon.IconKey

/**
 * Passive display data for an [ActivityCard] header. Holds no callbacks.
 */
@Immutable
data class ActivityCardVisuals(
    val icon: IconKey? = null,
    val iconAlpha: Float = 1f,
    val status: ActivityCardStatusVisuals? = null,
)
