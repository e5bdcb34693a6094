/*
 * Edit button sizing; the button matches the 20dp chat row footer height.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.dp

object MessageEditButtonDefaults {
    val ButtonSize = ChatSpacing.RowFooterHeight
    val IconSize = 16.dp
    const val IconAlpha = 0.55f
}
