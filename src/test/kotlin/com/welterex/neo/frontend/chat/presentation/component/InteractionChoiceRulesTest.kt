/*
 * Checks how chat UI state maps to the choice tray and run cards: toChoiceQuestion on a permission
 * request and on an elicitation field, and runStatusVisuals over run states. Each test builds the
 * UI state by hand and compares the resulting question's id, headline, selection mode, option ids
 * and texts, icons and free-text slot. The run-card test compares visuals between states, so it
 * shows which status takes precedence when a run also has a pending permission.
 */
package com.welterex.neo.frontend.chat.presentation.component

import com.welterex.neo.frontend.chat.presentation.component.elicitation.toChoiceQuestion
import com.welterex.neo.frontend.chat.presentation.component.permission.PERMISSIONS_TITLE
import com.welterex.neo.frontend.chat.presentation.component.permission.toChoiceQuestion
import com.welterex.neo.frontend.chat.presentation.component.tool.runStatusVisuals
import com.welterex.neo.frontend.chat.presentation.state.ElicitationCustomAnswerUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationFieldUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionOptionGlyph
import com.welterex.neo.frontend.chat.presentation.state.PermissionOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionRequestUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.ui.foundation.choice.ChoiceFreeText
import com.welterex.neo.ui.foundation.choice.ChoiceSelection
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.persistentListOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** How permission requests, agent questions and run states reach the chat's answer tray and cards. */
class InteractionChoiceRulesTest {
    @Test
    fun `a permission request becomes one immediate choice per option, described by the tool`() {
        // An EDIT call titled Edit Main.kt; that title is what the headline below is built from.
        val tool = ToolCallUiState(
            "call-1", ToolKind.EDIT, ToolCallStatus.PENDING, null, persistentListOf(), "Edit Main.kt", null, persistentListOf(),
        )
        // The allow option has a glyph and no description; the reject option has a description and
        // no glyph.
        val request = PermissionRequestUiState(
            "call-1",
            null,
            tool,
            persistentListOf(
                PermissionOptionUiState("allow", UiText.Raw("Allow"), glyph = PermissionOptionGlyph.ALLOW_ONCE),
                PermissionOptionUiState("reject", UiText.Raw("Reject"), UiText.Raw("Keep the file")),
            ),
        )
        val question = request.toChoiceQuestion()
        // The question id is permission/ followed by the tool call id.
        assertEquals("permission/call-1", question.id)
        // Immediate selection: picking an option answers at once, with no separate submit.
        assertEquals(ChoiceSelection.Immediate, question.selection)
        assertEquals(UiText.Resource("permission.question", listOf("Edit Main.kt")), question.headline)
        assertEquals(listOf("allow", "reject"), question.options.map { it.id })
        assertEquals(UiText.Raw("Allow"), question.options[0].text)
        // A described option shows its description instead of its label, so Keep the file replaces
        // Reject.
        assertEquals(UiText.Raw("Keep the file"), question.options[1].text)
        // An option without a glyph gets no icon.
        assertNull(question.options[1].icon)
        // Without a tool call the headline falls back to PERMISSIONS_TITLE.
        assertEquals(PERMISSIONS_TITLE, request.copy(tool = null).toChoiceQuestion().headline)
    }

    @Test
    fun `an agent question keeps option values, multi-select and its free-text answer`() {
        // Two options, one described as warm, with multi-select on and a custom answer labelled
        // Other that has no placeholder.
        val field = ElicitationFieldUiState(
            id = "color",
            title = "Colour",
            prompt = UiText.Raw("Pick colours"),
            options = persistentListOf(ElicitationOptionUiState("r", "Red", "warm"), ElicitationOptionUiState("b", "Blue")),
            multiSelect = true,
            customAnswer = ElicitationCustomAnswerUiState(UiText.Raw("Other"), null),
        )
        val question = field.toChoiceQuestion("req-7")
        // The id joins elicitation, the request id and the field id with slashes.
        assertEquals("elicitation/req-7/color", question.id)
        assertEquals(UiText.Raw("Colour"), question.headline)
        assertEquals(ChoiceSelection.Multiple, question.selection)
        assertEquals(listOf("r", "b"), question.options.map { it.id })
        // Label and description are joined by an em dash, so Red with warm becomes Red — warm,
        // while Blue has no description and stays as it is.
        assertEquals(listOf(UiText.Raw("Red \u2014 warm"), UiText.Raw("Blue")), question.options.map { it.text })
        // The custom answer becomes the question's free-text slot with the same label and no
        // placeholder.
        assertEquals(ChoiceFreeText(label = UiText.Raw("Other"), placeholder = null), question.freeText)
        // Without a title the field's prompt becomes the headline.
        assertEquals(UiText.Raw("Pick colours"), field.copy(title = null).toChoiceQuestion("req-7").headline)
        assertEquals(ChoiceSelection.Single, field.copy(multiSelect = false).toChoiceQuestion("req-7").selection)
    }

    @Test
    fun `a run card shows cancelled before failed before waiting, and a finished run shows no status`() {
        val cancelled = runStatusVisuals(SubagentRunState.CANCELLED)!!
        val failed = runStatusVisuals(SubagentRunState.FAILED)!!
        val running = runStatusVisuals(SubagentRunState.RUNNING)!!
        val waiting = runStatusVisuals(SubagentRunState.RUNNING, hasPendingPermission = true)!!
        // A cancelled run shows as cancelled even with a pending permission, so cancelled outranks
        // waiting.
        assertEquals(cancelled, runStatusVisuals(SubagentRunState.CANCELLED, hasPendingPermission = true))
        // A disconnected run shows the same visuals as a failed one and also outranks waiting.
        assertEquals(failed, runStatusVisuals(SubagentRunState.DISCONNECTED, hasPendingPermission = true))
        // A running run pulses, but the same run waiting for a permission does not.
        assertEquals(true, running.pulse)
        assertEquals(false, waiting.pulse)
        // Even a completed run shows waiting while a permission is pending.
        assertEquals(waiting, runStatusVisuals(SubagentRunState.COMPLETED, hasPendingPermission = true))
        // A completed run with nothing pending shows no status at all.
        assertNull(runStatusVisuals(SubagentRunState.COMPLETED))
    }
}
