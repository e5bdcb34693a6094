package com.welterex.neo.ui.foundation.guide

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welterex.neo.ui.foundation.theme.NeoShapes

/** Measurements for setup steps. */
public object SetupStepsDefaults {
  /** Visual gap between steps. */
  public val stepSpacing: Dp = 12.dp

  /** Spacing between a step's text and its command. */
  public val bodySpacing: Dp = 6.dp

  /** Diameter of a step's numbered mark. */
  public val markSize: Dp = 20.dp

  /** Gap between the numbered mark and step text. */
  public val markGap: Dp = 10.dp

  /** Font size of the numbered mark. */
  public val markTextSize: TextUnit = 11.sp

  /** Size of a completed step's check mark. */
  public val checkSize: Dp = 12.dp

  /** Alpha applied to a step mark's fill. */
  public const val MarkFillAlpha: Float = 0.12f

  /** Shape of a visible command block. */
  public val commandShape: RoundedCornerShape = NeoShapes.medium

  /** Horizontal padding around a command's text. */
  public val commandHorizontalPadding: Dp = 10.dp

  /** Vertical padding around a command's text. */
  public val commandVerticalPadding: Dp = 8.dp

  /** Gap between a command and its copy action. */
  public val commandSpacing: Dp = 8.dp

  /** Gap between a step's command and prompt. */
  public val promptGap: Dp = 6.dp
}
