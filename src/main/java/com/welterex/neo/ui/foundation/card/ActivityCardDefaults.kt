/*
 * Fixed dp and sp sizes for the activity card header row, its icons, and detail spacing.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ActivityCardDefaults {
    val HeaderLineHeight = 20.dp
    val HeaderIconSize = 12.dp
    val StatusIconSize = 6.dp
    val HeaderSpacing = 8.dp
    val DetailsSpacing = 4.dp
    val HeaderSecondaryTextSize = 12.sp
}
