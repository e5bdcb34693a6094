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
    val TriggerMaxWidth: Dp = 300.dp

    /** Maximum width of the open list. */
    val ListMaxWidth: Dp = 300.dp

    /** Maximum height of the open list. */
    val ListMaxHeight: Dp = 174.dp

    /** Foundation's `large` shape, shared by the selector rows. */
    val RowShape: RoundedCornerShape = NeoShapes.large

    /** Horizontal row padding. */
    val RowHorizontalPadding: Dp = 8.dp

    /** Vertical row padding. */
    val RowVerticalPadding: Dp = 4.dp

    /** Gap between the items inside a row. */
    val RowContentSpacing: Dp = 4.dp

    /** Horizontal padding of the search row. */
    val SearchRowHorizontalPadding: Dp = 7.dp

    /** Alpha for placeholder text. */
    const val PLACEHOLDER_ALPHA = 0.5f

    /** Alpha for muted, secondary text. */
    const val MUTED_ALPHA = 0.65f

    /** Size of the toggle indicator dot. */
    val ToggleDotSize: Dp = 6.dp
}
