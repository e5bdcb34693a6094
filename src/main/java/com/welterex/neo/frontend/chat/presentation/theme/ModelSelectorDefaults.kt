/*
 * Dp sizes and a placeholder alpha for the model selector pill, footer and form field.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.dp

object ModelSelectorDefaults {
    val PillMaxWidth = 160.dp
    val FooterPadding = 4.dp
    val FooterSpacing = 4.dp
    val EditIconSize = 16.dp
    const val PLACEHOLDER_ALPHA = 0.5f
    val FormFieldMinWidth = 120.dp
}
