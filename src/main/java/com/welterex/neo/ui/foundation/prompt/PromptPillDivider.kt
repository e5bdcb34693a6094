/*
 * Draws the small rounded bar between pill parts and hides it while any selector segment is open
 * or still animating. A derived boolean watches every segment, and an effect keyed on that boolean
 * snaps the alpha to 0 or animates it back to 1.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer

import com.welterex.neo.ui.foundation.motion.Motion

import kotlinx.collections.immutable.ImmutableList

@Composable
fun PromptPillDivider(
  color: Color,
  segments: ImmutableList<PromptSelectorSegmentState>,
  modifier: Modifier = Modifier,
) {
  val anyExpandedState =
    remember(segments) {
      derivedStateOf {
        // Checking expansion > 0f keeps the bar hidden while a segment collapses; for example,
        // expanded false at expansion 0.4 still counts.
        segments.any { it.expanded || it.expansion.value > 0f }
      }
    }
  val animatedAlpha = remember { Animatable(1f) }
  val anyExpanded = anyExpandedState.value
  // Hide at once while any segment is expanding, fade back in once all are collapsed.
  LaunchedEffect(anyExpanded) {
    if (anyExpandedState.value) animatedAlpha.snapTo(0f)
    else animatedAlpha.animateTo(1f, Motion.short())
  }
  // Alpha is set in graphicsLayer, so the bar keeps its layout size while hidden.
  Box(
    modifier =
      modifier
        .graphicsLayer { alpha = animatedAlpha.value }
        .size(PromptPillDefaults.DividerWidth, PromptPillDefaults.DividerHeight)
        .background(
          color = color,
          shape = PromptPillDefaults.DividerShape,
        ),
  )
}
