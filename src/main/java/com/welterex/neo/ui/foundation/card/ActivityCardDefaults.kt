/*
 * Fixed dp and sp sizes for the activity card header row, its icons, and detail spacing.
 */
package com.welterex.neo.ui.foundation.card

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ActivityCardDefaults {
    val headerLineHeight = 20.dp
    val headerIconSize = 12.dp
    val statusIconSize = 6.dp
    val headerSpacing = 8.dp
    val detailsSpacing = 4.dp
    val headerSecondaryTextSize = 12.sp
}
