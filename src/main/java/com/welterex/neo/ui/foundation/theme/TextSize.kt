/*
 * Fixed sp sizes, which scale with the system font setting.
 */
package com.welterex.neo.ui.foundation.theme

import androidx.compose.ui.unit.sp

/**
 * Named text sizes for card section labels and row primary labels.
 */
object TextSize {
    val sectionHeader = 11.sp
    val row = 12.sp
}
