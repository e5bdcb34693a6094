/*
 * Sets the turn usage popup's padding, fixed width, gaps and tile label font size as constants.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object TurnUsageDefaults {
    val PopupPadding = 10.dp
    val PopupWidth = 220.dp
    val SectionGap = 8.dp
    val TileGap = 8.dp
    val TileLabelFontSize = 11.sp
}
