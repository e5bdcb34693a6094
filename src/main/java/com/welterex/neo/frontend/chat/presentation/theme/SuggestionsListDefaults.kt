/*
 * Defines the suggestions list's row geometry, column widths, corner shape and text alphas;
 * MaxHeight is the only derived value.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

object SuggestionsListDefaults {
    const val MaxVisibleItems = 5
    val RowHeight = 24.dp
    /**
     * Derived from the two members above, 24 dp × 5 = 120 dp, so editing either one moves this cap
     * as well.
     */
    val MaxHeight = RowHeight * MaxVisibleItems
    val MentionNameColumnWidth = 260.dp
    val CommandNameColumnWidth = 190.dp
    val Shape: RoundedCornerShape = NeoShapes.extraSmall
    val BorderWidth = 1.dp
    val BottomPadding = 6.dp
    val RowHorizontalPadding = 8.dp
    val ColumnSpacing = 8.dp
    val IconTextSpacing = 4.dp
    val RowIconSize = 16.dp
    val HintColumnEndPadding = 4.dp
    val FooterVerticalPadding = 3.dp
    /**
     * Alpha values lie in 0..1, where lower is more transparent.
     */
    const val SecondaryTextAlpha = 0.65f
    const val ParentPathAlpha = 0.55f
    const val HintAlpha = 0.45f
    const val FooterAlpha = 0.45f
    const val MutedRowAlpha = 0.45f
}
