/*
 * Groups a selector slot's bleed, width cap, gaps and optional covering selector state.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.ui.unit.Dp

internal data class SelectorSlotGeometry(
    val bleed: Dp,
    val maxWidth: Dp,
    val coveredBy: PromptSelectorSegmentState?,
    val gapToCover: Dp,
    val leadingGap: Dp,
)
