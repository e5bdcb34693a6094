/*
 * Measures a one-line text node that drops characters from its start, laying text out through a
 * TextMeasurer on every pass. measure finds the fitting tail via startEllipsized, keeps the chosen
 * layout in shown for the drawing modifier to paint, and then sizes the node. The intrinsic
 * queries measure only the full text or a short ellipsised tail.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density

/**
 * Lays a single `maxLines = 1` line out with the **start** truncated: the longest tail that still
 * fits the current constraint is kept behind a leading ellipsis (binary search over code-point
 * counts, so a surrogate pair is never split). Short enough that the whole text fits, the
 * text passes through untouched and the policy measures to exactly the text's own width rather
 * than filling its constraint.
 */
internal class StartEllipsisPolicy(
  private val text: String,
  private val style: TextStyle,
  private val measurer: TextMeasurer,
) : MeasurePolicy {
  /** The last shown layout — read by the composable's `drawBehind` slot once measured. */
  var shown: TextLayoutResult? = null
    /**
     * This is written only during measure, so it is null until the first pass and afterwards
     * matches the size last reported.
     */
    private set

  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    // With an unbounded width (Constraints.Infinity), the full text passes the first fit test and
    // comes back unchanged.
    val maxWidth = constraints.maxWidth
    // The fitting tail is assumed monotone in its length, so the start-ellipsised string is found by
    // a binary search over tail lengths.
    val shownText =
      startEllipsized(text) { candidate -> layoutOf(candidate, this).size.width <= maxWidth }
    // The chosen string is laid out again so that shown holds the same layout the reported size
    // comes from.
    val layout = layoutOf(shownText, this).also { shown = it }
    // When not truncated report only the text's own width instead of filling the constraint.
    val width = if (shownText == text) layout.size.width else maxWidth
    // Truncated output spans maxWidth so the draw step can right-align the tail. The coercion
    // keeps both sides inside the incoming constraints; e.g. a 40px text with minWidth 60 reports
    // 60.
    return layout(
      width.coerceIn(constraints.minWidth, maxWidth),
      layout.size.height.coerceIn(constraints.minHeight, constraints.maxHeight),
    ) {}
  }

  // The floor is a tail of MIN_TAIL_CODE_POINTS behind the ellipsis; short texts cap out at their
  // own width.
  override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int): Int {
    val codePoints = text.codePointCount(0, text.length)
    // For example, an eight-code-point text gives the ellipsis plus its last three code points,
    // while a text of three or fewer code points is its own floor.
    val tail = if (codePoints <= MIN_TAIL_CODE_POINTS) text else text.withTail(MIN_TAIL_CODE_POINTS)
    return minOf(layoutOf(tail, this).size.width, layoutOf(text, this).size.width)
  }

  override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int) =
    layoutOf(text, this).size.width

  /**
   * Height ignores the given width because the line never wraps.
   */
  override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int) =
    layoutOf(text, this).size.height

  override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int) =
    layoutOf(text, this).size.height

  private fun layoutOf(shown: String, density: Density): TextLayoutResult =
    // A single unwrapped line, measured without a width bound.
    measurer.measure(text = shown, style = style, softWrap = false, maxLines = 1, density = density)
}
