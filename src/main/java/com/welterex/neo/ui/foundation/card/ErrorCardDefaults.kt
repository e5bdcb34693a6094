/*
 * Constant dp values for error card padding, border width, line and item gaps, and indent.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.ui.unit.dp

/** Spacing/border tokens for [ErrorCard]. */
object ErrorCardDefaults {
    val Padding = 10.dp
    val BorderWidth = 1.dp
    val LineGap = 4.dp
    val ItemGap = 8.dp
    val ContentIndent = 14.dp
}
