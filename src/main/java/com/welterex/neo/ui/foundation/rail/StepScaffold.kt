/*
 * StepScaffold stacks the header, the rail and a divider at the top, then a weighted animated
 * body, then an optional divider and footer at the bottom. On every recomposition it wraps the
 * current key and index in a StepSlot. Slots compare by key alone, so only a new key starts a
 * transition. Direction comes from comparing the indexes of the incoming and outgoing slots.
 */
package com.welterex.neo.ui.foundation.rail

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import com.welterex.neo.ui.foundation.motion.MotionTransitions
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

/**
 * The layout primitive that enforces the stable-chrome rule: header and rail are rendered
 * once at the top and are not part of the body swap; only the body below them swaps via
 * [AnimatedContent].
 *
 * Callers supply:
 *  - [stepKey] — identity for the [StepSlot]; changing it swaps the body.
 *  - [stepIndex] — ordinal used purely as a transition-direction hint by [MotionTransitions].
 *  - [header], [rail] — composables rendered once, outside the [AnimatedContent] swap. They
 *    never see the step key; if the wizard wants a parameterised header it owns the
 *    parameterisation outside the scaffold.
 *  - [footer] — optional, rendered below the body (if any).
 *  - [content] — receives the key of the slot being rendered ([stepKey] itself when the
 *    slot's key equals it). Use it to map key → step-specific composable.
 *
 * Body content is wrapped in a `verticalScroll` column so long step bodies don't overflow
 * the window.
 */
@Composable
fun <K : Any> StepScaffold(
  stepKey: K,
  stepIndex: Int,
  header: @Composable () -> Unit,
  rail: @Composable () -> Unit,
  footer: (@Composable () -> Unit)?,
  modifier: Modifier = Modifier,
  content: @Composable (currentStableKey: K) -> Unit,
) {
  // fillMaxSize gives the body's weight(1f) a bounded height to fill, which keeps the footer at
  // the bottom edge instead of directly under short content.
  Column(
    modifier = modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // These are emitted before AnimatedContent and outside it, so they recompose in place rather
    // than sliding with the body.
    header()
    rail()
    Divider(
      orientation = Orientation.Horizontal,
      modifier = Modifier.fillMaxWidth().testTag(StepScaffoldTestTags.RAIL_DIVIDER),
      color = JewelTheme.globalColors.borders.normal,
    )

    // Example: going from key A at index 2 to key B at index 1 gives forward = (1 >= 2) = false,
    // so the body slides backward. Equal indexes count as forward.
    val slot = StepSlot(stepKey, stepIndex)
    AnimatedContent(
      targetState = slot,
      modifier = Modifier.weight(1f).fillMaxWidth().clipToBounds(),
      transitionSpec = { MotionTransitions.stepSlide(forward = targetState.index >= initialState.index) },
      label = "stepBody",
    ) { animatedSlot ->
      // Scroll lives inside the animated body so each step gets its own scroll state.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .testTag(StepScaffoldTestTags.CONTENT)
          .verticalScroll(rememberScrollState())
          .padding(StepScaffoldDefaults.contentPadding),
      ) {
        // Pass the current stepKey when the slot's key equals it; an outgoing slot keeps
        // its own key so it renders the step it belonged to.
        content(if (animatedSlot.key == stepKey) stepKey else animatedSlot.key)
      }
    }
    // With a null footer, neither the second divider nor the footer is emitted, and the body
    // stretches to the bottom.
    if (footer != null) {
      Divider(
        orientation = Orientation.Horizontal,
        color = JewelTheme.globalColors.borders.normal,
      )
      footer()
    }
  }
}

/**
 * Target state for the body's [AnimatedContent]. Equality uses only [key]; [index] only
 * hints the transition direction.
 */
private class StepSlot<K : Any>(val key: K, val index: Int) {
  /**
   * Because the index is ignored, the same key arriving with a new index is not a state change and
   * plays no transition; hashCode follows equals.
   */
  override fun equals(other: Any?): Boolean = other is StepSlot<*> && other.key == key
  override fun hashCode(): Int = key.hashCode()
}
