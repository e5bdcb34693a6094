/*
 * Fixed paddings, action spacing and border width for the review editor header.
 */
package com.welterex.neo.frontend.review.presentation.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object ReviewEditorHeaderDefaults {
    val HorizontalPadding: Dp = 8.dp
    val VerticalPadding: Dp = 2.dp
    val ActionSpacing: Dp = 4.dp
    val BorderThickness: Dp = 1.dp
}
