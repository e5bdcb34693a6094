/*
 * Fixed dimensions for the review comment card, covering its width cap, paddings, header, border
 * and editor height bounds.
 */
package com.welterex.neo.frontend.review.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

internal object ReviewCommentCardDefaults {
    val MaxWidth: Dp = 420.dp
    val OuterPadding: Dp = 4.dp
    val InnerPadding: Dp = 8.dp
    /**
     * Corner radius and shape come from the shared NeoShapes theme rather than local values, so
     * theme changes reach the card.
     */
    val CornerRadius: Dp = NeoShapes.Radius.medium
    val Shape: RoundedCornerShape = NeoShapes.medium
    val BorderThickness: Dp = 1.dp
    val ActionSpacing: Dp = 6.dp
    val HeaderButtonSpacing: Dp = 0.dp
    val HeaderHeight: Dp = 24.dp
    val HeaderVerticalPadding: Dp = 2.dp
    val EditorMinHeight: Dp = 56.dp
    val EditorMaxHeight: Dp = 240.dp
}
