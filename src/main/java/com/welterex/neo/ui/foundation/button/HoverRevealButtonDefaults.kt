/*
 * Fixed dp sizes for a hover-reveal button: its height, icon size and horizontal and label
 * padding.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object HoverRevealButtonDefaults {
    val height: Dp = 20.dp
    val iconSize: Dp = 14.dp
    val horizontalPadding: Dp = 3.dp
    val labelStartPadding: Dp = 4.dp
    val labelEndPadding: Dp = 5.dp
}
