/*
 * Holds the switch dimensions and disabled dimming; thumb diameter is height minus twice
 * thumbInset.
 */
package com.welterex.neo.ui.foundation.toggle

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class ToggleSwitchStyle(
    val width: Dp,
    val height: Dp,
    /** Gap between the thumb and the track edge. */
    val thumbInset: Dp,
    val disabledAlpha: Float,
) {
    companion object {
        /**
         * Gives a 10dp thumb with 12dp of travel.
         */
        val default = ToggleSwitchStyle(width = 26.dp, height = 14.dp, thumbInset = 2.dp, disabledAlpha = 0.5f)
    }
}
