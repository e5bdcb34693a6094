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
    val shape: RoundedCornerShape = NeoShapes.medium
    val spacing = 8.dp
    val padding = 10.dp
    /**
     * Twice borderWidth: 2.dp against 1.dp.
     */
    val selectedBorderWidth = 2.dp
    val borderWidth = 1.dp
}
