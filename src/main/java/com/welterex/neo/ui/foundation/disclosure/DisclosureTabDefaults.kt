/*
 * Holds the fixed sizes, spacings, shapes and alphas that the disclosure tab header reads, so its
 * paddings and width breakpoints are defined in one place.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.theme.NeoShapes

object DisclosureTabDefaults {
  val CornerRadius: Dp = NeoShapes.Radius.extraLarge
  val BorderWidth   = 2.dp
  val TabHeight     = 26.dp
  val TabTopPadding = 2.dp
  val ContentHorizontalPadding = 12.dp
  val IconSize       = 12.dp
  val TabTitleSpacing = 6.dp

  val ContentSpacing  = 8.dp
  val DividerThickness = 1.dp
  val ListMaxHeight = 145.dp

  val ActionIconSize = 12.dp
  val ActionShape: RoundedCornerShape = NeoShapes.medium
  val ActionHorizontalPadding = 10.dp
  val ActionVerticalPadding = 3.dp
  val ActionIconSpacing = 5.dp
  /**
   * The header compares its maxWidth against ActionLabelsMinWidth and TitleMinWidth; at 300.dp,
   * for example, the title shows but action labels do not.
   */
  val ActionLabelsMinWidth = 360.dp
  val FileCountMinWidth = 250.dp
  val TitleMinWidth = 190.dp

  const val DimTextAlpha = 0.62f
  const val RowDividerAlpha = 0.5f
}
