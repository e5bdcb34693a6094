/*
 * Turns each ChoiceKeyCommand into calls on the shared callbacks, the two focus requesters and
 * focusRow. It returns whether the key was consumed. Move, StartTyping and LeaveText request focus
 * before changing state.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.ui.focus.FocusRequester

// Executes a `ChoiceKeyCommand`: the state change plus the focus move it
// implies.
internal class ChoiceKeyActions(
    private val question: ChoiceQuestion,
    private val callbacks: ChoiceCallbacks,
    private val submit: ChoiceSubmit?,
    private val skip: ChoiceSkip?,
    private val panelFocus: FocusRequester,
    private val freeTextFocus: FocusRequester,
    private val focusRow: (Int) -> Unit,
) {
    /**
     * Executes [command] and returns whether it handled the key (always `true`
     * except a `Submit`/`Skip` with no enabled button, which lets the key fall
     * through).
     */
    fun run(
        command: ChoiceKeyCommand,
        rows: ChoiceRows,
    ): Boolean =
        when (command) {
            is ChoiceKeyCommand.Move -> {
                panelFocus.requestFocus()
                // Focus goes to the panel first, so a move made while typing also takes keys away
                // from the text field.
                callbacks.onMove(command.position)
                true
            }

            is ChoiceKeyCommand.Pick -> {
                // command.row indexes question.options directly, so it must lie within that list.
                callbacks.onSelect(question.options[command.row].id)
                true
            }

            ChoiceKeyCommand.StartTyping -> {
                freeTextFocus.requestFocus()
                callbacks.onStartTyping()
                true
            }

            ChoiceKeyCommand.LeaveText -> {
                panelFocus.requestFocus()
                // This returns the highlight to the free-text row rather than to a new position.
                focusRow(rows.freeText)
                true
            }

            is ChoiceKeyCommand.FocusRow -> {
                focusRow(command.row)
                true
            }

            ChoiceKeyCommand.Submit -> {
                // The chain is non-null only when submit exists and is enabled and its onClick
                // runs. Otherwise it returns false, so the key falls through.
                submit?.takeIf { it.enabled }?.onClick?.invoke() != null
            }

            ChoiceKeyCommand.Skip -> {
                // Unlike Submit, there is no enabled check here. It returns true whenever skip and
                // its onClick are present.
                skip?.onClick?.invoke() != null
            }
        }
}
