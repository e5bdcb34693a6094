/*
 * Queue tab row sizing; MaxVisibleRows counts rows, not dp.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.dp

object QueueTabDefaults {
    val RowHeight = 28.dp
    const val MaxVisibleRows = 5
    val PreviewToActions = 8.dp
}
