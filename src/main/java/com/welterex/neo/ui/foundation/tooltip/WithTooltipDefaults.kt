/*
 * Defines a shared tooltip placement that sits the tooltip centered above its component's top
 * edge.
 */
package com.welterex.neo.ui.foundation.tooltip

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

object WithTooltipDefaults {
    /**
     * Both alignments use TopCenter, and the negative y offset lifts the tooltip four dp higher.
     */
    val above: TooltipPlacement = TooltipPlacement.ComponentRect(
        anchor = Alignment.TopCenter,
        alignment = Alignment.TopCenter,
        offset = DpOffset(0.dp, (-4).dp),
    )
}
