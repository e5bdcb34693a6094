/*
 * Shared spacing and title font size for the info section layout.
 */
package com.welterex.neo.ui.foundation.section

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object InfoSectionDefaults {
    val Spacing = 4.dp
    val TitleSize = 11.sp
}
