/*
 * Returns the text with every match range given the highlight background.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

import com.welterex.neo.ui.foundation.theme.NeoColors

fun matchHighlighted(text: String, match: TextMatch): AnnotatedString =
  buildAnnotatedString {
    append(text)
    // Ranges are inclusive, so 3..5 becomes start 3, end 6 for addStyle's exclusive end.
    match.ranges.forEach { range ->
      addStyle(
        style = SpanStyle(background = NeoColors.matchHighlight),
        start = range.first,
        end = range.last + 1,
      )
    }
  }
