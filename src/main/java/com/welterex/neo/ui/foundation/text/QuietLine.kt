/*
 * Renders one severity-colored line: a small status dot followed by the text, both sized and
 * spaced from QuietLineDefaults.
 */
package com.welterex.neo.ui.foundation.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.dot.StatusDot
import com.welterex.neo.ui.foundation.theme.NeoColors

import org.jetbrains.jewel.ui.component.Text

/** 심각도 상태 점 + 12sp 색 본문 한 줄. */
@Composable
fun QuietLine(
  text: String,
  severity: Severity,
  modifier: Modifier = Modifier,
) {
  // Top alignment keeps the dot level with the first line when the text wraps; the dot's top
  // padding pushes it down from the row's top edge.
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(QuietLineDefaults.Gap),
    verticalAlignment = Alignment.Top,
  ) {
    // Dot and text colors both derive from severity.
    StatusDot(
      color = NeoColors.of(severity),
      size = QuietLineDefaults.DotSize,
      modifier = Modifier.padding(top = QuietLineDefaults.DotTopPadding),
    )
    Text(
      text = text,
      color = NeoColors.textColorOf(severity),
      fontSize = QuietLineDefaults.TextSize,
    )
  }
}
