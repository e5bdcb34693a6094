/*
 * Fixed dp sizes for a hover-reveal button: its height, icon size and horizontal and label
 * padding.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object HoverRevealButtonDefaults {
    val Height: Dp = 20.dp
    val IconSize: Dp = 14.dp
    val HorizontalPadding: Dp = 3.dp
    val LabelStartPadding: Dp = 4.dp
    val LabelEndPadding: Dp = 5.dp
}
