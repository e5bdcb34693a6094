/*
 * Constant dp sizes that hoverRowSurface applies: the fill's corner radius and the padding on each
 * axis.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.ui.unit.dp

/**
 * The chrome shared by flat hover-row controls: corner radius plus the inset by which the
 * hover fill extends past the content edges.
 */
object HoverRowSurfaceDefaults {
    val CornerRadius = 6.dp
    val horizontalPadding = 4.dp
    val VerticalPadding = 2.dp
}
