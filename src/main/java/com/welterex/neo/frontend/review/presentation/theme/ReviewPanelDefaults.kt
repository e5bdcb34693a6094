/*
 * Spacing, font size, padding and shape constants for the review panel and its code block.
 */
package com.welterex.neo.frontend.review.presentation.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welterex.neo.ui.foundation.theme.NeoShapes

internal object ReviewPanelDefaults {
    val HeaderSpacing: Dp = 4.dp
    val ItemSpacing: Dp = 4.dp
    val CodeFontSize: TextUnit = 11.sp
    val CodePadding: Dp = 6.dp
    val CodeGutterSpacing: Dp = 8.dp
    /**
     * Only the bottom corners are rounded, using the theme's medium radius.
     */
    val CodeShape: RoundedCornerShape = NeoShapes.bottom(NeoShapes.Radius.medium)
    /**
     * At 0.06 the code background is nearly transparent.
     */
    const val CodeBackgroundAlpha = 0.06f
    const val CodeLayer = -1f
}
