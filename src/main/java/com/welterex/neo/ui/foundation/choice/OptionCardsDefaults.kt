/*
 * Fixed sizes and corner shape, grouped as one set of shared defaults.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.NeoShapes

object OptionCardsDefaults {
    /**
     * Reuses the theme's medium shape rather than its own radius, so it changes with NeoShapes.
     */
    val Shape: RoundedCornerShape = NeoShapes.medium
    val Spacing = 8.dp
    val Padding = 10.dp
    /**
     * Twice BorderWidth: 2.dp against 1.dp.
     */
    val SelectedBorderWidth = 2.dp
    val BorderWidth = 1.dp
}
