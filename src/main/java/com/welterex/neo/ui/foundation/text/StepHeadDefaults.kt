package com.welterex.neo.ui.foundation.text

import androidx.compose.ui.unit.dp

/**
 * Geometry shared by surfaces that draw one `StepHead` row: the room beneath the row and the gap
 * after its title.
 */
object StepHeadDefaults {
  /** Room beneath the row. */
  val bottomGap = 14.dp

  /** Gap after the title. */
  val titleGap = 4.dp
}
