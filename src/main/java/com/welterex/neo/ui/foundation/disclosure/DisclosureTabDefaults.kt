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
  val cornerRadius: Dp = NeoShapes.Radius.ExtraLarge
  val borderWidth   = 2.dp
  val tabHeight     = 26.dp
  val tabTopPadding = 2.dp
  val contentHorizontalPadding = 12.dp
  val iconSize       = 12.dp
  val TabTitleSpacing = 6.dp

  val contentSpacing  = 8.dp
  val dividerThickness = 1.dp
  val listMaxHeight = 145.dp

  val actionIconSize = 12.dp
  val actionShape: RoundedCornerShape = NeoShapes.medium
  val actionHorizontalPadding = 10.dp
  val actionVerticalPadding = 3.dp
  val actionIconSpacing = 5.dp
  /**
   * The header compares its maxWidth against ActionLabelsMinWidth and titleMinWidth; at 300.dp,
   * for example, the title shows but action labels do not.
   */
  val ActionLabelsMinWidth = 360.dp
  val fileCountMinWidth = 250.dp
  val titleMinWidth = 190.dp

  const val DimTextAlpha = 0.62f
  const val RowDividerAlpha = 0.5f
}
