/*
 * Fixed sizes for a dropdown field: corner shape, paddings, spacing, chevron, disabled alpha, and
 * a separate border width while open.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

internal object SelectorDropdownFieldDefaults {
    val shape = NeoShapes.medium
    val horizontalPadding = 12.dp
    val verticalPadding = 8.dp
    val contentSpacing = 8.dp
    val borderWidth = 1.dp
    val openBorderWidth = 2.dp
    val chevronSize = 16.dp
    const val DISABLED_ALPHA = 0.5f
}
