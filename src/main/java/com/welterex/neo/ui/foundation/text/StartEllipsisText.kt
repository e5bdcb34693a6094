/*
 * Shows one line of text cut at the start so its end stays visible. The composable hands measuring
 * to a remembered StartEllipsisPolicy and paints the layout that policy leaves in shown.
 * startEllipsized searches with a caller-supplied fit test, and withTail builds each candidate
 * string.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle

/**
 * A single-line text that truncates at the **start** — a tail suffix behind a leading ellipsis —
 * so the end of the content stays visible. Overflow is backed off by code points rather than by
 * half a surrogate pair.
 */
@Composable
fun StartEllipsisText(
  text: String,
  style: TextStyle,
  modifier: Modifier = Modifier,
) {
  val measurer = rememberTextMeasurer()
  // The policy is keyed on text, style and measurer, so a change builds a fresh policy whose shown
  // stays null until it is measured.
  val policy = remember(text, style, measurer) { StartEllipsisPolicy(text = text, style = style, measurer = measurer) }
  Layout(
    // The painted line lives only in `policy.shown`; the accessibility text carries the whole text.
    modifier =
      modifier
        .semantics { this.text = AnnotatedString(text) }
        .drawBehind {
          // This right-aligns the painted line; e.g. a 200px node whose line ends at 180px draws
          // it from x = 20.
          policy.shown?.let { layout ->
            drawText(textLayoutResult = layout, topLeft = Offset(size.width - layout.getLineRight(0), 0f))
          }
        },
    measurePolicy = policy,
  )
}

/**
 * The start-ellipsized form of [text]: the widest trailing run of whole code points for which
 * [fits] holds, behind a leading ellipsis. "" when not even a one-code-point tail fits; the text
 * untouched when nothing needs truncating. A binary search over tail lengths, so the predicate is
 * measured O(log n) times.
 */
fun startEllipsized(
  text: String,
  fits: (String) -> Boolean,
): String {
  if (fits(text)) return text
  var keep = 0
  var maxKeep = text.codePointCount(0, text.length)
  while (keep < maxKeep) {
    // Rounding up keeps tryKeep above keep so the range always shrinks, and keep always holds a
    // fitting length or 0. For example, with ten code points where at most four fit, it tries 5,
    // 2, 3 and 4 and ends at keep = 4.
    val tryKeep = (keep + maxKeep + 1) / 2
    if (fits(text.withTail(tryKeep))) keep = tryKeep else maxKeep = tryKeep - 1
  }
  return if (keep == 0) "" else text.withTail(keep)
}

/** The ellipsis joined to the tail made of the last [tailCodePoints] code points. */
internal fun String.withTail(tailCodePoints: Int): String =
  "\u2026" + substring(offsetByCodePoints(length, -tailCodePoints))

/** The smallest tail length kept for the minimum intrinsic width. */
internal const val MIN_TAIL_CODE_POINTS = 3
