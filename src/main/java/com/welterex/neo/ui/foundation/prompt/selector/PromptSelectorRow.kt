/*
 * Draws one choice in a prompt-area selector list as a row with a label, optional caller marks and
 * a trailing checkmark slot, all laid out by one shared row helper. The public composable builds a
 * collapsed row and an expanded row and gives both to an InlineExpansion host. The collapsed row
 * reports, after each text layout, whether its single-line label overflowed. That flag is kept in
 * remembered state and passed back to the host as isClipped. Both rows render the same annotated
 * label, marks and checkmark, so the expanded overlay matches the collapsed row except for its
 * width.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.ui.foundation.expansion.InlineExpansion
import com.welterex.neo.ui.foundation.expansion.InlineExpansionHostState
import com.welterex.neo.ui.foundation.prompt.promptHoverSurface
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.text.TextMatch
import com.welterex.neo.ui.foundation.text.matchHighlighted
import com.welterex.neo.ui.foundation.theme.InteractionFill
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.menuStyle

/**
 * Selectable row for prompt-area list selectors.
 * Hover uses [com.welterex.neo.ui.foundation.prompt.promptHoverSurface]; selected
 * state is shown by a trailing checkmark rather than a full-row fill.
 *
 * Labels clip when the column is narrow; the clipped state is reported to the
 * [com.welterex.neo.ui.foundation.expansion.InlineExpansion] host, which can show
 * the expanded row with the full label.
 *
 * [labelMatch], when non-null, highlights the row's filter-matched spans
 * ([matchHighlighted]); the expanded overlay renders the same
 * `labelMatch`-annotated [label].
 */
@Composable
fun PromptSelectorRow(
  expansionHost: InlineExpansionHostState,
  label: String,
  selected: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  labelMatch: TextMatch? = null,
  marks: @Composable RowScope.() -> Unit = {},
) {
  // Keyed on label, so a new label resets the flag to false until the collapsed text lays out and
  // reports again.
  val labelOverflowed = remember(label) { mutableStateOf(false) }
  // Recomputed on each composition; the collapsed and expanded rows share this one string, so
  // match highlights look the same in both.
  val annotatedLabel = labelMatch?.let { matchHighlighted(label, it) } ?: AnnotatedString(label)
  // The overlay fill is the hovered button fill composited over the menu background, giving the
  // overlay the hover tint on top of the menu color. The clip callback below is remembered on the
  // state object, so it keeps its identity across recompositions.
  InlineExpansion(
    host = expansionHost,
    clipped = labelOverflowed.value,
    surface = InteractionFill.buttonFill(hovered = true)
      .compositeOver(JewelTheme.menuStyle.colors.background),
    shape = PromptSelectorDefaults.rowShape,
    onClick = onClick,
    expansion = { ExpandedSelectorRow(annotatedLabel, selected, marks) },
    modifier = modifier.fillMaxWidth(),
    content = {
      ListSelectorRow(
        label = annotatedLabel,
        selected = selected,
        marks = marks,
        onClick = onClick,
        onClippedChange = remember(labelOverflowed) { { clipped -> labelOverflowed.value = clipped } },
      )
    },
  )
}

/**
 * Collapsed row: clicks and hover come from promptHoverSurface, and the selected flag is exposed
 * as a semantics property. The label's weight(1f) gives it only the width left after the marks and
 * the checkmark, so the label is what clips.
 */
@Composable
private fun ListSelectorRow(
  label: AnnotatedString,
  selected: Boolean,
  onClick: () -> Unit,
  marks: @Composable RowScope.() -> Unit,
  onClippedChange: (Boolean) -> Unit,
) {
  // Remembered so hover state survives recomposition; promptHoverSurface is the only user of this
  // source.
  val interactionSource = remember { MutableInteractionSource() }
  SelectorRowLayout(
    modifier =
      Modifier
        .fillMaxWidth()
        .promptHoverSurface(
          PromptSelectorDefaults.rowShape,
          null,
          onClick,
          interactionSource,
        ).semantics { this.selected = selected },
  ) {
    // With one line, no soft wrap and ellipsis, hasVisualOverflow is true exactly when the label
    // is wider than its weighted slot. That value is sent up on every layout pass.
    BasicText(
      text = label,
      modifier = Modifier.weight(1f),
      style = LocalTextStyle.current.copy(color = LocalContentColor.current),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      softWrap = false,
      onTextLayout = remember(onClippedChange) { { result -> onClippedChange(result.hasVisualOverflow) } },
    )
    marks()
    SelectedCheckmark(selected)
  }
}

/**
 * Expanded row: the label has no weight and no overflow mode, so it measures at its full width. It
 * has no click modifier because InlineExpansion receives the same onClick as onInvoke.
 */
@Composable
private fun ExpandedSelectorRow(
  label: AnnotatedString,
  selected: Boolean,
  marks: @Composable RowScope.() -> Unit,
) {
  SelectorRowLayout {
    BasicText(
      text = label,
      style = LocalTextStyle.current.copy(color = LocalContentColor.current),
      maxLines = 1,
      softWrap = false,
    )
    marks()
    SelectedCheckmark(selected)
  }
}

/**
 * Shared by both rows so padding, spacing and vertical centering match, which keeps the overlay's
 * content lined up with the collapsed row.
 */
@Composable
private fun SelectorRowLayout(
  modifier: Modifier = Modifier,
  content: @Composable RowScope.() -> Unit,
) {
  Row(
    modifier =
      modifier.padding(
        horizontal = PromptSelectorDefaults.rowHorizontalPadding,
        vertical = PromptSelectorDefaults.rowVerticalPadding,
      ),
    horizontalArrangement = Arrangement.spacedBy(PromptSelectorDefaults.rowContentSpacing),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
  )
}

@Composable
private fun SelectedCheckmark(selected: Boolean) {
  // Read before the branch so the icon and the empty spacer take the same square size.
  val toolbarIconSize = promptToolbarIconSize()
  if (selected) {
    Icon(
      key = AllIconsKeys.Actions.Checked,
      contentDescription = null,
      modifier = Modifier.size(toolbarIconSize),
    )
  } else {
    // Keeps the label anchor stable as `selected` flips.
    Box(modifier = Modifier.size(toolbarIconSize))
  }
}
