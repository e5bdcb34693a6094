/*
 * Holds the shared sizes, shapes and animation timings for prompt pills; PromptPillDivider reads
 * its width, height and shape from here.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.welterex.neo.ui.foundation.theme.NeoShapes

object PromptPillDefaults {
  val shape: RoundedCornerShape = NeoShapes.pill
  val horizontalPadding: Dp = 8.dp
  val verticalPadding: Dp = 3.dp
  val contentSpacing: Dp = 4.dp
  val DividerWidth: Dp = 1.5.dp
  val DividerHeight: Dp = 10.dp
  val DividerShape: RoundedCornerShape = NeoShapes.pill
  val concaveTextGap: Dp = 4.dp

  /**
   * These are durations in milliseconds; Int matches the durationMillis type of Compose tween,
   * while the grace value below is a Long.
   */
  const val SIZE_CHANGE_MILLIS = 160
  const val CHAIN_STAGGER_MILLIS = 90
  const val CHAIN_STAGE_MILLIS = 220
  const val ACTIVE_RELEASE_GRACE_MILLIS = 120L
}
