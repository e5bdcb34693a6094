/*
 * Lists the keyboard actions on a choice question. Move, Pick and FocusRow carry an index, and the
 * object cases act on the current state.
 */
package com.welterex.neo.ui.foundation.choice

// A keyboard action on a choice question; `ChoiceKeyActions` runs it.
internal sealed interface ChoiceKeyCommand {
    data class Move(val position: Int) : ChoiceKeyCommand

    data class Pick(val row: Int) : ChoiceKeyCommand

    data object StartTyping : ChoiceKeyCommand

    data object LeaveText : ChoiceKeyCommand

    data class FocusRow(val row: Int) : ChoiceKeyCommand

    data object Submit : ChoiceKeyCommand

    data object Skip : ChoiceKeyCommand
}
