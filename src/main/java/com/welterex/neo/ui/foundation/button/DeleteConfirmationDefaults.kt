/*
 * Holds the fixed spacing values used to lay out the delete confirmation.
 */
package com.welterex.neo.ui.foundation.button

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Layout spacing for the delete confirmation.
 */
object DeleteConfirmationDefaults {
    val gap: Dp = 4.dp
    val labelPadding: Dp = 4.dp
}
