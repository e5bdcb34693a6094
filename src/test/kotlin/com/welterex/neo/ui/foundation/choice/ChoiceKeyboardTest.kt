/*
 * Tests the keyboard layer of a choice question. ChoiceRows lays out the focusable rows, and
 * ChoiceKeyContext.commandFor turns a key event, together with the focused row, page position,
 * page count, multi-select flag and typing flag, into a ChoiceKeyCommand or null.
 * ChoiceKeyActions.run then carries a command out through callbacks, focus requesters and the
 * submit and skip buttons. A false result from run leaves the key unhandled. With the shared
 * two-option question and a submit button, the rows run from 0 to 3.
 */
package com.welterex.neo.ui.foundation.choice

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.persistentListOf
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class ChoiceKeyboardTest {
    /**
     * Every option uses its id for both texts, so a pick reads back as the id: Pick(1) records
     * "b".
     */
    private fun option(id: String) = ChoiceOption(id, UiText.Raw(id), UiText.Raw(id), null)

    private val question = ChoiceQuestion(
        id = "q",
        headline = UiText.Raw("Pick"),
        icon = AllIconsKeys.General.Add,
        options = persistentListOf(option("a"), option("b")),
        freeText = ChoiceFreeText(UiText.Raw("Other"), null),
    )

    // Rows: options 0 and 1, free text 2, submit 3.
    private val rows = ChoiceRows(question, hasSubmit = true)

    /**
     * The defaults are no focused row, the first of three pages, single-select and not typing, so
     * each assertion overrides only the state it checks.
     */
    private fun context(focusedRow: Int = NO_ROW, position: Int = 0, pageCount: Int = 3, multi: Boolean = false, inText: Boolean = false) =
        ChoiceKeyContext(rows, focusedRow, position, pageCount, multi, inText)

    /**
     * Events are key presses unless a type is given; the Tab assertion with KeyUp shows that
     * releases give no command.
     */
    private fun key(key: Key, ctrl: Boolean = false, shift: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) =
        KeyEvent(key = key, type = type, isCtrlPressed = ctrl, isShiftPressed = shift)

    @Test
    fun `rows place the free text and submit after the options`() {
        // rows.options is the option count, so free text takes index 2, submit takes index 3, and
        // count is 4.
        assertEquals(listOf(2, 2, 3, 4), listOf(rows.options, rows.freeText, rows.submit, rows.count))
        val bare = ChoiceRows(question.copy(freeText = null), hasSubmit = false)
        // A missing free-text row or submit button reads as -1, and count falls back to the two
        // options.
        assertEquals(listOf(-1, -1, 2), listOf(bare.freeText, bare.submit, bare.count))
    }

    @Test
    fun `tab and arrows page with wrap-around, and not on a single page or while typing`() {
        // Paging wraps modulo pageCount: Tab from 0 goes to 1, Shift-Tab from 0 goes to 2, and
        // Right from 2 goes back to 0.
        assertEquals(ChoiceKeyCommand.Move(1), context().commandFor(key(Key.Tab)))
        assertEquals(ChoiceKeyCommand.Move(2), context().commandFor(key(Key.Tab, shift = true)))
        assertEquals(ChoiceKeyCommand.Move(0), context(position = 2).commandFor(key(Key.DirectionRight)))
        assertNull(context(pageCount = 1).commandFor(key(Key.Tab)))
        // While typing, arrows stay with the text field, but Tab still pages, as the next
        // assertion shows.
        assertNull(context(inText = true).commandFor(key(Key.DirectionLeft)))
        assertEquals(ChoiceKeyCommand.Move(1), context(inText = true).commandFor(key(Key.Tab)))
        assertNull(context().commandFor(key(Key.Tab, type = KeyEventType.KeyUp)))
    }

    @Test
    fun `up and down cycle the focused row, up from nothing lands on the last row`() {
        // From NO_ROW, Down lands on row 0 and Up lands on the last row, count - 1 = 3.
        assertEquals(ChoiceKeyCommand.FocusRow(0), context().commandFor(key(Key.DirectionDown)))
        assertEquals(ChoiceKeyCommand.FocusRow(3), context().commandFor(key(Key.DirectionUp)))
        assertEquals(ChoiceKeyCommand.FocusRow(0), context(focusedRow = 3).commandFor(key(Key.DirectionDown)))
        // Inside the free text, Down is left to the field.
        assertNull(context(focusedRow = 2, inText = true).commandFor(key(Key.DirectionDown)))
    }

    @Test
    fun `enter acts on the focused row, ctrl-enter submits from anywhere`() {
        // Enter dispatches on the kind of the focused row: an option gives Pick(index), free text
        // gives StartTyping and submit gives Submit.
        assertEquals(ChoiceKeyCommand.Pick(1), context(focusedRow = 1).commandFor(key(Key.Enter)))
        assertEquals(ChoiceKeyCommand.StartTyping, context(focusedRow = 2).commandFor(key(Key.Enter)))
        assertEquals(ChoiceKeyCommand.Submit, context(focusedRow = 3).commandFor(key(Key.Enter)))
        // With nothing focused, or while already typing, Enter yields no command.
        assertNull(context().commandFor(key(Key.Enter)))
        assertNull(context(focusedRow = 2, inText = true).commandFor(key(Key.Enter)))
        // Ctrl-Enter submits with no row focused, even from inside the text.
        assertEquals(ChoiceKeyCommand.Submit, context(inText = true).commandFor(key(Key.Enter, ctrl = true)))
    }

    @Test
    fun `space toggles options only in multi-select, escape leaves the text or skips`() {
        // Space picks only when multi-select is on and the focused row is an option; on the
        // free-text row it gives null.
        assertEquals(ChoiceKeyCommand.Pick(0), context(focusedRow = 0, multi = true).commandFor(key(Key.Spacebar)))
        assertNull(context(focusedRow = 0).commandFor(key(Key.Spacebar)))
        assertNull(context(focusedRow = 2, multi = true).commandFor(key(Key.Spacebar)))
        // Escape leaves the text first; only outside it does it skip.
        assertEquals(ChoiceKeyCommand.LeaveText, context(inText = true).commandFor(key(Key.Escape)))
        assertEquals(ChoiceKeyCommand.Skip, context().commandFor(key(Key.Escape)))
    }

    @Test
    fun `actions call back, and a disabled or missing button lets the key fall through`() {
        val picked = mutableListOf<String>()
        var focused = NO_ROW
        var submitted = 0
        // Each call builds fresh actions around the given buttons; the focus lambda records the
        // requested row in focused.
        fun actions(submit: ChoiceSubmit?, skip: ChoiceSkip?) = ChoiceKeyActions(
            question, ChoiceCallbacks(onSelect = { picked += it }), submit, skip,
            FocusRequester(), FocusRequester(), { focused = it },
        )
        val enabled = actions(ChoiceSubmit(UiText.Raw("Go"), true) { submitted++ }, null)
        assertTrue(enabled.run(ChoiceKeyCommand.Pick(1), rows))
        assertTrue(enabled.run(ChoiceKeyCommand.FocusRow(3), rows))
        assertTrue(enabled.run(ChoiceKeyCommand.Submit, rows))
        assertEquals(listOf("b"), picked)
        assertEquals(3, focused)
        assertEquals(1, submitted)
        // No skip button was given, so Skip reports false.
        assertFalse(enabled.run(ChoiceKeyCommand.Skip, rows))
        // A submit button whose flag is false is treated as disabled: run returns false and the
        // callback never fires, so submitted stays at 1.
        assertFalse(actions(ChoiceSubmit(UiText.Raw("Go"), false) { submitted++ }, null).run(ChoiceKeyCommand.Submit, rows))
        assertEquals(1, submitted)
    }
}
