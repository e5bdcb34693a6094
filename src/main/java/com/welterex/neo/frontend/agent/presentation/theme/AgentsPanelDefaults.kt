/*
 * Holds the fixed dp sizes, paddings, text sizes and icon alpha that the agents panel layout reads
 * as shared, stateless constants.
 */
package com.welterex.neo.frontend.agent.presentation.theme

import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.TextSize

/** Layout constants for the agents panel. */
object AgentsPanelDefaults {
    /** Maximum panel height. */
    val MaxHeight = 480.dp

    val SectionVerticalPadding = 6.dp
    val RowSurfaceGap = 2.dp
    val HeaderTopPadding = 2.dp
    val HeaderBottomPadding = 4.dp

    val HeaderFontSize = TextSize.sectionHeader
    val RowFontSize = TextSize.row

    val CardIconSize = 16.dp
    /**
     * This is a 0 to 1 opacity fraction, and it can be const because it is a plain Float, unlike
     * the Dp values.
     */
    const val CardIconAlpha = 0.72f

    val DotSize = 8.dp
    val DotSpacing = 8.dp

    /** Small repeated gaps inside a row. */
    val RowActionSpacing = 4.dp

    val NoteTopPadding = 4.dp
    val NoteBottomPadding = 6.dp
}
