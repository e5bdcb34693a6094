/*
 * Holds the shared stop-button colour, taken from NeoColors.error.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.ui.graphics.Color

import com.welterex.neo.ui.foundation.theme.NeoColors

object StopButtonDefaults {

    /** Error-red icon tint. */
    val Foreground: Color = NeoColors.error
}
