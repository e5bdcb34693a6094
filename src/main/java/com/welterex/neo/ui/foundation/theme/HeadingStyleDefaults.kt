/*
 * Heading sizes in sp, so they follow the user's font scale, ordered Title 18 over Section 14 over
 * Subsection 13.
 */
package com.welterex.neo.ui.foundation.theme

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Size tokens backing [HeadingStyle]'s `sp` values. */
object HeadingStyleDefaults {

    val TitleSize: TextUnit = 18.sp

    val SectionSize: TextUnit = 14.sp

    val SubsectionSize: TextUnit = 13.sp
}
