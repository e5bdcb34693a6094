/*
 * Holds the default 260 dp maximum height for top disclosure panels.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TopDisclosurePanelDefaults {
    val MaxHeight: Dp = 260.dp
}
