/*
 * Lays out the disclosure tab's header row and decides from the available width how much of it to
 * show. BoxWithConstraints measures the width, and two thresholds turn it into flags. Those flags
 * drive the leading slot, the title branch and the actions slot, so they all switch together.
 */
package com.welterex.neo.ui.foundation.disclosure

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.ui.foundation.text.rawText
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Header row with a leading slot, an optional title, an item count, trailing actions and a chevron.
 *
 * [leading] receives [showTitles] so icon-only rendering follows the same width breakpoint
 * that decides whether the title is shown.
 */
@Composable
fun DisclosureTabHeader(
  title: String,
  count: Int,
  expanded: Boolean,
  leading: @Composable (showTitles: Boolean) -> Unit,
  modifier: Modifier = Modifier,
  countModifier: Modifier = Modifier,
  // Receives whether there is enough width to show action labels.
  actions: @Composable (RowScope.(showLabels: Boolean) -> Unit) = {},
) {
  BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
    // The title appears only at 190.dp or wider; at 180.dp only the leading slot, count, actions
    // and chevron remain.
    val showTitle = maxWidth >= DisclosureTabDefaults.titleMinWidth
    // This threshold is wider, at 360.dp, so between 190.dp and 360.dp the title shows while
    // actions receive false.
    val actionsWithLabels = maxWidth >= DisclosureTabDefaults.ActionLabelsMinWidth
    Row(
      modifier              = Modifier
        .fillMaxWidth()
        .padding(horizontal = DisclosureTabDefaults.contentHorizontalPadding),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment     = Alignment.CenterVertically,
    ) {
      leading(showTitle)
      if (showTitle) {
        Spacer(Modifier.width(DisclosureTabDefaults.TabTitleSpacing))
        BasicText(text = title, style = LocalTextStyle.current)
      }
      // This spacer sits outside the if, so the count keeps its gap from the leading slot even
      // when the title is hidden.
      Spacer(Modifier.width(DisclosureTabDefaults.TabTitleSpacing))
      val textStyle = LocalTextStyle.current
      val contentColor = LocalContentColor.current
      // The count is always shown, on one line, in the current content colour at 0.62 alpha.
      BasicText(
        text     = rawText(count.toString()),
        modifier = countModifier,
        style    = textStyle.copy(color = contentColor.copy(alpha = DisclosureTabDefaults.DimTextAlpha)),
        maxLines = 1,
      )
      // The weighted spacer absorbs all leftover width, which pushes the actions and chevron to
      // the right end.
      Spacer(Modifier.weight(1f))
      actions(actionsWithLabels)
      DisclosureTabChevron(expanded = expanded)
    }
  }
}
