/*
 * Fixed sizes for a dropdown field: corner shape, paddings, spacing, chevron, disabled alpha, and
 * a separate border width while open.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

internal object SelectorDropdownFieldDefaults {
    val Shape = NeoShapes.medium
    val HorizontalPadding = 12.dp
    val VerticalPadding = 8.dp
    val ContentSpacing = 8.dp
    val BorderWidth = 1.dp
    val OpenBorderWidth = 2.dp
    val ChevronSize = 16.dp
    const val DISABLED_ALPHA = 0.5f
}
