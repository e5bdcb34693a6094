/*
 * Provides the inline rename controls for a history chat card: a pair of icon buttons and a
 * single-line text field that both route to the same confirm and cancel callbacks. The caller owns
 * the TextFieldState, so the typed name lives outside these composables and is read by whatever
 * handles onConfirm. The field takes focus and selects its text on entry, then turns Enter into
 * confirm and Escape into cancel.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange

import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Renders cancel before confirm, so the reset icon sits left of the check mark.
 */
@Composable
internal fun HistoryChatRenameConfirmation(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(HistoryScreenDefaults.MenuItemIconSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the cancel button carries a test tag; confirm is found by other means.
        HistoryActionButton(
            onClick = onCancel,
            modifier = Modifier.testTag("history-chat-card-cancel-rename"),
            leadingIcon = AllIconsKeys.General.Reset,
        )
        HistoryActionButton(
            onClick = onConfirm,
            leadingIcon = AllIconsKeys.Actions.Checked,
        )
    }
}

@Composable
internal fun HistoryChatRenameField(
    state: TextFieldState,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read once so the text and the cursor share one color.
    val contentColor = LocalContentColor.current
    // Remembered so the requester attached by the modifier is the one focused in the effect.
    val focusRequester = remember { FocusRequester() }

    // Focus the field once and select the whole current name.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs only on first composition, so recomposing never reselects text
        // the user is editing.
        focusRequester.requestFocus()
        state.edit {
            // For a name "Chat", length is 4 and the selection becomes TextRange(0, 4); empty text
            // yields a collapsed range at 0.
            selection = TextRange(0, length)
        }
    }

    BasicTextField(
        state = state,
        textStyle = LocalTextStyle.current.copy(color = contentColor),
        lineLimits = TextFieldLineLimits.SingleLine,
        cursorBrush = SolidColor(contentColor),
        modifier = modifier
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                when (event.type) {
                    // Returning true consumes the key so the field never receives Enter or Escape.
                    KeyEventType.KeyDown -> {
                        when (event.key) {
                            Key.Enter -> {
                                onConfirm()
                                true
                            }
                            Key.Escape -> {
                                onCancel()
                                true
                            }
                            else -> false
                        }
                    }
                    // Swallow the matching key-up events so they don't reach other handlers.
                    KeyEventType.KeyUp -> {
                        // Spacebar key-down is not consumed and still reaches the field, while its
                        // key-up is.
                        event.key == Key.Spacebar ||
                            event.key == Key.Enter ||
                            event.key == Key.Escape
                    }
                    else -> false
                }
            },
    )
}
