/*
 * Renders the rows of a prompt selector that are not ordinary items: a search field, a clickable
 * action row, an on/off toggle row with a dot indicator, and a muted empty-state message. Every
 * row takes its padding, spacing and shape from PromptSelectorDefaults. Text and icon colors come
 * from the Jewel LocalContentColor and LocalTextStyle in scope, so the rows follow whatever theme
 * surrounds them. Clickable rows get click handling and hover feedback from promptHoverSurface,
 * each with its own remembered interaction source. The search field holds no state, so the caller
 * must pass each onQueryChange value back in as query.
 */
package com.welterex.neo.ui.foundation.prompt.selector

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import com.welterex.neo.ui.foundation.prompt.promptHoverSurface
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.theme.NeoColors
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * The modifier argument styles the whole row, icon included, while fieldModifier reaches only the
 * text field and is applied before its width and key handling.
 */
@Composable
fun PromptSelectorSearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    fieldModifier: Modifier = Modifier,
) {
    // Both locals are read once here, so the typed text, the cursor and the placeholder all share
    // one color.
    val textStyle = LocalTextStyle.current
    val contentColor = LocalContentColor.current
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(
                    start = PromptSelectorDefaults.searchRowHorizontalPadding,
                    end = PromptSelectorDefaults.searchRowHorizontalPadding,
                    bottom = PromptSelectorDefaults.rowVerticalPadding,
                ),
        horizontalArrangement = Arrangement.spacedBy(PromptSelectorDefaults.searchRowHorizontalPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative, so it has a null contentDescription.
        Icon(
            key = AllIconsKeys.Actions.Search,
            contentDescription = null,
            modifier = Modifier.size(promptToolbarIconSize()),
        )
        // The handler is remembered with focusManager as its key, so the lambda is rebuilt only
        // when the focus manager changes.
        val focusManager = LocalFocusManager.current
        // Pressing Down in the field moves focus to the next focusable element below it.
        val moveDownHandler: (KeyEvent) -> Boolean =
            remember(focusManager) {
                { event ->
                    when {
                        // Key-up events and every key other than Down return false, so typing and
                        // the release of Down still reach the text field.
                        event.type != KeyEventType.KeyDown -> false
                        event.key == Key.DirectionDown -> {
                            // True is returned even when moveFocus finds nothing below, so a Down
                            // press never reaches the field itself.
                            focusManager.moveFocus(FocusDirection.Down)
                            true
                        }

                        else -> false
                    }
                }
            }
        // onPreviewKeyEvent runs before the text field's own key handling, which lets Down be
        // intercepted before the field acts on it.
        BasicTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = fieldModifier.fillMaxWidth().onPreviewKeyEvent(moveDownHandler),
            textStyle = textStyle.copy(color = contentColor),
            singleLine = true,
            cursorBrush = SolidColor(contentColor),
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn only while the query is empty, at half the content
                    // alpha, in the same top-start Box as the field so the cursor starts where the
                    // placeholder does.
                    if (query.isEmpty()) {
                        BasicText(
                            text = placeholder,
                            style = textStyle.copy(color = contentColor.copy(alpha = PromptSelectorDefaults.PLACEHOLDER_ALPHA)),
                        )
                    }
                    innerTextField()
                }
            },
        )
    }
}

/**
 * Draws a single-line clickable row with a leading icon, whose tint falls back to the current
 * content color when none is given.
 */
@Composable
fun PromptSelectorActionRow(
    icon: IconKey,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    iconTint: Color = LocalContentColor.current,
) {
    // The interaction source is remembered so that hover and press state survive recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    // Padding is chained after promptHoverSurface, so it insets only the icon and label inside the
    // clickable surface.
    Row(
        modifier.fillMaxWidth().promptHoverSurface(
            contentDescription = null,
            shape = PromptSelectorDefaults.rowShape,
            onClick = onClick,
            interactionSource = interactionSource,
        ).padding(
            horizontal = PromptSelectorDefaults.rowHorizontalPadding,
            vertical = PromptSelectorDefaults.rowVerticalPadding,
        ),
        horizontalArrangement = Arrangement.spacedBy(PromptSelectorDefaults.rowContentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            key = icon,
            contentDescription = null,
            modifier = Modifier.size(promptToolbarIconSize()),
            tint = iconTint,
        )
        BasicText(
            text = label,
            style = LocalTextStyle.current.copy(color = LocalContentColor.current),
            maxLines = 1,
        )
    }
}

/**
 * The on value drives both the selected semantics and the dot, and the caller must flip it inside
 * onToggle for the row to change.
 */
@Composable
fun PromptSelectorToggleRow(
    label: String,
    on: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }

    // The lambda is keyed on on, so accessibility services see the current selected state after
    // each toggle.
    val toggleSemantics: SemanticsPropertyReceiver.() -> Unit =
        remember(on) {
            {
                selected = on
            }
        }
    Row(
        modifier =
            modifier.fillMaxWidth().promptHoverSurface(
                contentDescription = null,
                shape = PromptSelectorDefaults.rowShape,
                onClick = onToggle,
                interactionSource = interactionSource,
            ).semantics(properties = toggleSemantics).padding(
                horizontal = PromptSelectorDefaults.rowHorizontalPadding,
                vertical = PromptSelectorDefaults.rowVerticalPadding,
            ),
        horizontalArrangement = Arrangement.spacedBy(PromptSelectorDefaults.rowContentSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the label take all the width that is left, which pushes the indicator
        // box to the end of the row.
        BasicText(
            text = label,
            modifier = Modifier.weight(1f),
            style = LocalTextStyle.current.copy(color = LocalContentColor.current),
            maxLines = 1,
        )
        // This box is always laid out at icon size, even when empty, so the label width does not
        // shift when the dot appears or disappears.
        Box(
            modifier = Modifier.size(promptToolbarIconSize()),
            contentAlignment = Alignment.Center,
        ) {
            if (on) PromptSelectorToggleDot()
        }
    }
}

/**
 * Draws a fixed-size filled circle in NeoColors.focused, with the caller's modifier applied before
 * the size and background.
 */
@Composable
fun PromptSelectorToggleDot(modifier: Modifier = Modifier) {
    Box(
        modifier =
            modifier
                .size(
                    PromptSelectorDefaults.toggleDotSize,
                ).background(NeoColors.focused, CircleShape),
    )
}

/**
 * Shows non-clickable text at 65% of the content alpha, with no line limit, so a long message
 * wraps.
 */
@Composable
fun PromptSelectorEmptyRow(
    text: String,
    modifier: Modifier = Modifier,
) {
    val style = LocalTextStyle.current
    val contentColor = LocalContentColor.current
    BasicText(
        text = text,
        modifier =
            modifier.padding(
                horizontal = PromptSelectorDefaults.rowHorizontalPadding,
                vertical = PromptSelectorDefaults.rowVerticalPadding,
            ),
        style = style.copy(color = contentColor.copy(alpha = PromptSelectorDefaults.MUTED_ALPHA)),
    )
}
