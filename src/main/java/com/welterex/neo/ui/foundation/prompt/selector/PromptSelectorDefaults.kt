package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

/**
 * Measurements shared by the prompt selectors.
 */
internal object PromptSelectorDefaults {

    /** Maximum width of the collapsed trigger. */
    val triggerMaxWidth: Dp = 300.dp

    /** Maximum width of the open list. */
    val listMaxWidth: Dp = 300.dp

    /** Maximum height of the open list. */
    val listMaxHeight: Dp = 174.dp

    /** Foundation's `large` shape, shared by the selector rows. */
    val rowShape: RoundedCornerShape = NeoShapes.large

    /** Horizontal row padding. */
    val rowHorizontalPadding: Dp = 8.dp

    /** Vertical row padding. */
    val rowVerticalPadding: Dp = 4.dp

    /** Gap between the items inside a row. */
    val rowContentSpacing: Dp = 4.dp

    /** Horizontal padding of the search row. */
    val searchRowHorizontalPadding: Dp = 7.dp

    /** Alpha for placeholder text. */
    const val PLACEHOLDER_ALPHA = 0.5f

    /** Alpha for muted, secondary text. */
    const val MUTED_ALPHA = 0.65f

    /** Size of the toggle indicator dot. */
    val toggleDotSize: Dp = 6.dp
}
