/*
 * Builds the popup shell that the prompt selectors share, and sizes it from measured text.
 * PromptSelectorPopup places an optional header, a height-capped scrolling column of caller rows
 * with an optional scrollbar, and an optional footer. These all sit inside one passive item of a
 * Jewel PopupMenu. rememberWholeRowsHeight supplies the height cap internally, and the caller is
 * expected to get the width argument from rememberPromptSelectorWidth. Both sizing functions
 * measure text in the current density and text style and cache the result with remember, so they
 * recompute only when those keys change.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHost
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHostState
import com.welterex.neo.ui.foundation.expansion.rememberInlineExpansionHost
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlin.ranges.coerceAtMost
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.PopupMenu
import org.jetbrains.jewel.ui.component.VerticalScrollbar
import org.jetbrains.jewel.ui.component.styling.ScrollbarStyle

/**
 * Shared popup for the prompt selectors: a menu panel of the given [width] with an
 * optional header, a scrollable list capped at whole rows, an optional scrollbar and
 * an optional footer. Pairs with [rememberPromptSelectorWidth] for the width.
 *
 * The caller supplies the content via [rows], which receives the
 * [InlineExpansionHostState] for rows that expand inline.
 */
@Composable
internal fun PromptSelectorPopup(
  onDismiss: () -> Unit,
  width: Dp,
  modifier: Modifier = Modifier,
  header: (@Composable () -> Unit)? = null,
  footer: (@Composable () -> Unit)? = null,
  scrollbarStyle: ScrollbarStyle? = null,
  rows: @Composable (InlineExpansionHostState) -> Unit,
) {
  // The dismiss lambda forwards to onDismiss and then returns true. The popup itself holds no open
  // state, so the caller must stop composing it.
  PopupMenu(
    onDismissRequest = {
      onDismiss()
      true
    },
    horizontalAlignment = Alignment.Start,
  ) {
    //  All content goes into a single passive menu item.
    passiveItem {
      // The caller's modifier is applied here to the inner content column, with the fixed width
      // added, rather than to the menu itself.
      Column(modifier.width(width)) {
        //  A header pinned above the scrolling list.
        header?.let {
          it()
          // The divider is emitted only together with a header, so a popup without a header has no
          // leading rule.
          Divider(Orientation.Horizontal, Modifier.fillMaxWidth())
        }

        //  Host for rows that expand inline; handed to [rows].
        val expansionHost = rememberInlineExpansionHost()
        // One host state is remembered per popup and wraps the whole scroll box, so every row
        // handed to rows shares the same expansion state.
        InlineExpansionHost(expansionHost, Modifier.fillMaxWidth()) {
          val scrollState = rememberScrollState()
          Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            //  Cap the height by whole rows and scroll the column when the content is taller.
            Column(
              Modifier
                .fillMaxWidth()
                .heightIn(max = rememberWholeRowsHeight())
                .verticalScroll(scrollState)
                .padding(end = scrollbarStyle?.scrollbarVisibility?.trackThicknessExpanded ?: 0.dp),
            ) {
              rows(expansionHost)
            }

            //  The scrollbar spans the list's box at its end edge, in the space left by the
            //  content's end padding, and is kept out of intrinsic measurement.
            if (scrollbarStyle != null) {
              // matchParentSize sizes this child to the Box only after the scrolling column has
              // been measured. The scrollbar therefore follows the list's height instead of adding
              // to it.
              WithoutIntrinsics(Modifier.matchParentSize()) {
                Box(
                  Modifier.fillMaxSize(),
                  contentAlignment = Alignment.CenterEnd,
                ) {
                  VerticalScrollbar(
                    scrollState,
                    Modifier
                      .fillMaxHeight()
                      .width(scrollbarStyle.scrollbarVisibility.trackThicknessExpanded),
                    style = scrollbarStyle,
                  )
                }
              }
            }
          }
        }

        //  A footer pinned below the list.
        footer?.let {
          Divider(Orientation.Horizontal, Modifier.fillMaxWidth())
          it()
        }
      }
    }
  }
}

/**
 * A `Layout` around [content] measured with [NoIntrinsicsMeasurePolicy].
 */
@Composable
private fun WithoutIntrinsics(
  modifier: Modifier = Modifier,
  content: @Composable () -> Unit,
) {
  // The policy is passed straight through, and content and modifier are left unchanged.
  Layout(
    content = content,
    modifier = modifier,
    measurePolicy = NoIntrinsicsMeasurePolicy,
  )
}

/**
 * The viewport height for the row list: an integer number of generic single-line
 * rows tall, fitting within [PromptSelectorDefaults.listMaxHeight].
 */
@Composable
private fun rememberWholeRowsHeight(): Dp {
  val measurer = rememberTextMeasurer()
  val density = LocalDensity.current
  val baseStyle = LocalTextStyle.current
  return remember(measurer, baseStyle, density) {
    with(density) {
      //  A generic single-line row: one line of text stacked over the vertical padding.
      val lineHeight = measurer.measure("Ag", baseStyle, maxLines = 1).size.height
      // The vertical padding counts twice, once above the text and once below it.
      val rowHeight = lineHeight + PromptSelectorDefaults.rowVerticalPadding.roundToPx() * 2
      val maxPx = PromptSelectorDefaults.listMaxHeight.roundToPx()
      ((maxPx / rowHeight) * rowHeight).toDp()
    }
  }
}

/**
 * Popup width fitted to the widest of [labels] (plus the row chrome) and
 * [extraTexts] (plus the search-row chrome), capped at
 * [PromptSelectorDefaults.listMaxWidth].
 */
@Composable
internal fun rememberPromptSelectorWidth(
  labels: ImmutableList<String>,
  extraTexts: ImmutableList<String> = persistentListOf(),
): Dp {
  val measurer = rememberTextMeasurer()
  val density = LocalDensity.current
  val baseStyle = LocalTextStyle.current
  val iconSize = promptToolbarIconSize()
  // Keying on the label lists means a new list with different contents triggers a fresh
  // measurement.
  return remember(labels, extraTexts, measurer, baseStyle, density, iconSize) {
    with(density) {
      val iconPx = iconSize.roundToPx()
      //  Horizontal padding on both sides plus two icon slots with their spacing.
      val rowChromePx =
        PromptSelectorDefaults.rowHorizontalPadding.roundToPx() * 2 +
          (PromptSelectorDefaults.rowContentSpacing.roundToPx() + iconPx) * 2
      //  Extra texts get three search-row paddings and one icon slot.
      val extraChromePx = PromptSelectorDefaults.searchRowHorizontalPadding.roundToPx() * 3 + iconPx
      // Each list contributes its widest entry plus its own chrome. An empty list yields null and
      // falls back to 0, so with no texts at all the width becomes 0.dp.
      val contentWidthPx =
        maxOf(
          labels.maxOfOrNull { textWidth(measurer, baseStyle, it) + rowChromePx } ?: 0,
          extraTexts.maxOfOrNull { textWidth(measurer, baseStyle, it) + extraChromePx } ?: 0,
        )
      // The cap is applied after converting to Dp. There is no lower bound, so short labels give a
      // narrow popup.
      contentWidthPx.toDp().coerceAtMost(PromptSelectorDefaults.listMaxWidth)
    }
  }
}

/**
 * softWrap = false with a single line reports the full unwrapped width of the string, which is
 * what the width calculation needs.
 */
private fun textWidth(measurer: TextMeasurer, style: TextStyle, text: String): Int =
  measurer.measure(text, style, softWrap = false, maxLines = 1).size.width

/**
 * Measures its children at the incoming constraints, stacked at the top start, and reports zero
 * for every intrinsic size, so it never widens or heightens a parent that asks for intrinsics.
 */
private object NoIntrinsicsMeasurePolicy : MeasurePolicy {
  override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
    val placeables = measurables.map { it.measure(constraints) }
    val width = placeables.maxOfOrNull { it.width } ?: constraints.minWidth
    val height = placeables.maxOfOrNull { it.height } ?: constraints.minHeight
    return layout(width, height) { placeables.forEach { it.place(0, 0) } }
  }

  override fun IntrinsicMeasureScope.minIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int) = 0
  override fun IntrinsicMeasureScope.maxIntrinsicWidth(measurables: List<IntrinsicMeasurable>, height: Int) = 0
  override fun IntrinsicMeasureScope.minIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int) = 0
  override fun IntrinsicMeasureScope.maxIntrinsicHeight(measurables: List<IntrinsicMeasurable>, width: Int) = 0
}
