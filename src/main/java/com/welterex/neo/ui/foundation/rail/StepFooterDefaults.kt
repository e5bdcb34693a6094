/*
 * Fixed footer paddings: 16dp horizontally and 10dp vertically, with no state.
 */
package com.welterex.neo.ui.foundation.rail

import androidx.compose.ui.unit.dp

/** Dimension defaults for the step footer. */
object StepFooterDefaults {
    val HorizontalPadding = 16.dp
    val VerticalPadding   = 10.dp
}
