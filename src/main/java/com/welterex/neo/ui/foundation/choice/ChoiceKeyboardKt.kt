/*
 * Turns key-down events into picker commands from the focus and text state in ChoiceKeyContext;
 * commandFor dispatches by key to step for page cycling, focus for row cycling and enter for
 * activation, and null means the key is not handled.
 */
@file:JvmName("ChoiceKeyboardKt")

package com.welterex.neo.ui.foundation.choice

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Focus value meaning no row is focused. */
const val NO_ROW = -1

/**
 * Maps a key event to a command, or null when it isn't ours. Stateless: the picker's focus and
 * text-field state arrive via [ChoiceKeyContext], so the mapping is a pure function of (event,
 * context).
 */
internal fun ChoiceKeyContext.commandFor(event: KeyEvent): ChoiceKeyCommand? =
  if (event.type != KeyEventType.KeyDown) {
    null
  } else {
    when (event.key) {
      Key.Tab -> step(if (event.isShiftPressed) -1 else 1)
      // While typing, Left and Right stay with the text field, so they change pages only outside
      // it.
      Key.DirectionRight -> step(1).takeUnless { inText }
      Key.DirectionLeft -> step(-1).takeUnless { inText }
      Key.DirectionDown -> focus(1)
      Key.DirectionUp -> focus(-1)
      Key.Enter,
      Key.NumPadEnter -> enter(event.isCtrlPressed || event.isMetaPressed)
      // Spacebar picks the focused row only in multi-select.
      Key.Spacebar ->
        ChoiceKeyCommand.Pick(focusedRow).takeIf {
          multiSelect && !inText && focusedRow in 0 until rows.options
        }
      Key.Escape -> if (inText) ChoiceKeyCommand.LeaveText else ChoiceKeyCommand.Skip
      else -> null
    }
  }

/**
 * Pages wrap: with pageCount 3, position 2 plus 1 gives 0 and 0 minus 1 gives 2; one page gives no
 * move.
 */
private fun ChoiceKeyContext.step(delta: Int) =
  ChoiceKeyCommand.Move((position + delta).mod(pageCount)).takeIf { pageCount > 1 }

/**
 * Up from no focus is special-cased to the last row, because with 4 rows (-1 - 1).mod(4) would
 * land on row 2.
 */
private fun ChoiceKeyContext.focus(delta: Int): ChoiceKeyCommand? =
  if (inText || rows.count == 0) null
  else
    ChoiceKeyCommand.FocusRow(
      if (focusedRow == NO_ROW && delta < 0) rows.count - 1 else (focusedRow + delta).mod(rows.count)
    )

private fun ChoiceKeyContext.enter(modified: Boolean): ChoiceKeyCommand? =
  when {
    // Ctrl or Meta with Enter submits from anywhere, even inside the text field.
    modified -> ChoiceKeyCommand.Submit
    inText || focusedRow == NO_ROW -> null
    focusedRow == rows.submit -> ChoiceKeyCommand.Submit
    focusedRow == rows.freeText -> ChoiceKeyCommand.StartTyping
    else -> ChoiceKeyCommand.Pick(focusedRow)
  }
