package com.welterex.neo.ui.foundation.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Neo's inline (row-sized) icon-button footprint, for tight rows such as
 * diff hunks or the file-list header.
 */
object InlineIconButton {

    /** Visual footprint of an inline icon button (~20px). */
    val size: Dp = 20.dp

    /** Icon glyph size inside it (~16px within the 20px button). */
    val iconSize: Dp = 16.dp
}
