/*
 * Fixed sizes for QuietLine: dot, gap, text size and the dot's top offset.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object QuietLineDefaults {
  val DotSize = 6.dp
  val Gap: Dp = 8.dp
  val TextSize = 12.sp
  val DotTopPadding: Dp = 6.dp
}
