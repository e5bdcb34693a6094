/*
 * Drives PromptController through its composer state with recording lambdas: sent prompts and
 * actions are collected in lists, while the UI state, edit mode and clipboard are mutable fields
 * read through lambdas, so a test can change them between calls. controller() wires a
 * ChatPromptState, an attachment receiver, a drop target and a file picker that always returns
 * null around one editing state on an unconfined scope, whose launched work starts in the calling
 * thread. Tests set text on the editing state, call send, suggestion or paste methods and read
 * back promptText, the completion popup, sent and actions. The last test calls
 * resolvePromptControl directly for each phase and draft.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import com.welterex.neo.frontend.chat.application.usecase.DropAttachmentUseCase
import com.welterex.neo.frontend.chat.application.usecase.PasteAttachmentUseCase
import com.welterex.neo.frontend.chat.application.usecase.PickAttachmentFileUseCase
import com.welterex.neo.frontend.chat.application.usecase.ResolveAttachmentMentionsUseCase
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.mapper.token.PromptCompletableToken
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptPhase
import com.welterex.neo.frontend.chat.presentation.state.PromptUiState
import com.welterex.neo.frontend.chat.repository.MentionStore
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.ui.foundation.text.TextMatch
import com.welterex.neo.ui.foundation.text.TextMatchKind
import com.welterex.neo.ui.foundation.text.TextMatched
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.awt.datatransfer.Transferable
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The composer rules the chat jobs rest on: sending, edit mode, slash-command completion, paste and the send slot. */
class PromptControllerRulesTest {
    private val sent = mutableListOf<Prompt>()
    private val actions = mutableListOf<ChatAction>()
    /**
     * Read through the uiState lambda on every access, so reassigning it mid-test changes what the
     * controller sees.
     */
    private var ui = PromptUiState(canSend = true)
    private var editingMessage = false
    /**
     * Read by the paste use case each time a paste runs.
     */
    private var clipboard: Transferable? = null

    private fun controller(): PromptController {
        val editing = ChatPromptState(MentionStore())
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The receiver writes into the same editing state as the controller, so pasted text and
        // chips show up in promptText and the draft.
        val receiver = PromptAttachmentReceiver(
            editing,
            scope,
            PasteAttachmentUseCase { clipboard },
            ResolveAttachmentMentionsUseCase(
                { Result.failure(IllegalStateException()) },
                { Result.failure(IllegalStateException()) },
                {},
                Dispatchers.Unconfined,
            ),
            onAction = { actions += it },
        )
        return PromptController(
            editing = editing,
            attachmentReceiver = receiver,
            dropTarget = PromptDropTarget(editing, receiver, DropAttachmentUseCase()),
            pickAttachmentFile = PickAttachmentFileUseCase { _, _, _, _ -> null },
            focusedFile = { null },
            scope = scope,
            uiState = { ui },
            onSend = { sent += it },
            onPromptToken = {},
            onMentionClick = {},
            onAction = { actions += it },
            editingMessage = { editingMessage },
        )
    }

    @Test
    fun `send hands the draft on and clears the composer, except in edit mode`() {
        val prompt = controller()
        prompt.editing.text.setTextAndPlaceCursorAtEnd("explain this")
        prompt.send()
        // The prompt's segment texts joined together give the typed draft back.
        assertEquals("explain this", sent.single().segments.joinToString("") { it.text })
        assertEquals("", prompt.promptText)

        editingMessage = true
        prompt.editing.text.setTextAndPlaceCursorAtEnd("edited")
        prompt.send()
        // In edit mode the draft is still sent, but the composer keeps its text.
        assertEquals(2, sent.size)
        assertEquals("edited", prompt.promptText)
    }

    @Test
    fun `nothing is sent from a blank composer or while sending is gated`() {
        val prompt = controller()
        prompt.editing.text.setTextAndPlaceCursorAtEnd("   ")
        // Whitespace-only text cannot be sent.
        assertFalse(prompt.canSend)
        prompt.send()
        // canSend false in the UI state gates sending even for non-blank text.
        ui = PromptUiState(canSend = false)
        prompt.editing.text.setTextAndPlaceCursorAtEnd("hello")
        assertFalse(prompt.canSend)
        prompt.send()
        assertTrue(sent.isEmpty())
        // Nothing was sent, and the gated text stays in the composer.
        assertEquals("hello", prompt.promptText)
    }

    @Test
    fun `a slash token opens the commands popup, completing replaces it and dismissing hides it until the text changes`() {
        val help = SlashCommand("/help")
        // The UI state offers one command, /help, matched by prefix.
        ui = PromptUiState(
            canSend = true,
            completion = PromptCompletionUiState.Commands(
                persistentListOf(TextMatched(help, TextMatch(TextMatchKind.Prefix, emptyList()))),
            ),
        )
        val prompt = controller()
        prompt.editing.text.setTextAndPlaceCursorAtEnd("/he")
        // The token spans positions 0 to 3 of /he and carries the query without the slash.
        assertEquals(PromptCompletableToken.SlashCommand(0, 3, "he"), prompt.completionToken)
        assertTrue(prompt.completion is PromptCompletionUiState.Commands)

        prompt.dismissSuggestions()
        assertNull(prompt.completion)
        // Changing the text brings the dismissed popup back.
        prompt.editing.text.setTextAndPlaceCursorAtEnd("/hel")
        assertTrue(prompt.completion is PromptCompletionUiState.Commands)

        prompt.selectSuggestion()
        assertEquals("/help", prompt.promptText)
        assertNull(prompt.completion)
        // Completing replaces /hel with /help, closes the popup and reports CompleteCommand
        // exactly once.
        assertEquals(listOf<ChatAction>(ChatAction.CompleteCommand), actions)
    }

    @Test
    fun `pasted text goes in at the caret, a pasted file becomes a mention chip and is reported`(@TempDir dir: Path) {
        val prompt = controller()
        prompt.editing.text.setTextAndPlaceCursorAtEnd("see ")
        clipboard = StringSelection("notes")
        assertTrue(prompt.attachmentReceiver.paste())
        // The caret is at the end after see, so the text lands there.
        assertEquals("see notes", prompt.promptText)

        val file = Files.writeString(dir.resolve("Main.kt"), "fun main() {}")
        clipboard = FileList(listOf(file.toFile()))
        assertTrue(prompt.attachmentReceiver.paste())
        val mention = prompt.editing.draft()!!.segments.filterIsInstance<PromptSegment.Mention>().single()
        assertEquals(MessageMention.File(file.toString()), mention.mention)
        // Exactly one action has been reported, so the text paste reported none and the file paste
        // one.
        assertTrue(actions.single() is ChatAction.PasteAttachment)

        clipboard = null
        // With an empty clipboard, paste reports that nothing was pasted.
        assertFalse(prompt.attachmentReceiver.paste())
    }

    /**
     * Offers only the file-list flavor and returns the file list whichever flavor is asked for.
     */
    private class FileList(private val files: List<File>) : Transferable {
        override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
        override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
        override fun getTransferData(flavor: DataFlavor): Any = files
    }

    @Test
    fun `the send slot shows stop, queue, continue and cancelling by phase and draft`() {
        // Idle with a blank draft shows Send, and Busy with a blank draft shows Stop.
        assertEquals(PromptControl.Send, resolvePromptControl(PromptPhase.Idle, draftIsBlank = true, isCancelling = false))
        assertEquals(PromptControl.Stop, resolvePromptControl(PromptPhase.Busy, draftIsBlank = true, isCancelling = false))
        // A non-blank draft while busy is queued rather than stopping the turn.
        assertEquals(PromptControl.AddToQueue, resolvePromptControl(PromptPhase.Busy, draftIsBlank = false, isCancelling = false))
        // Held with a blank draft shows Continue, but Send while a message is being edited.
        assertEquals(PromptControl.Continue, resolvePromptControl(PromptPhase.Held, draftIsBlank = true, isCancelling = false))
        assertEquals(PromptControl.Send, resolvePromptControl(PromptPhase.Held, draftIsBlank = true, isCancelling = false, isEditingMessage = true))
        // Cancelling wins over the draft, so even a busy phase with text shows Cancelling.
        assertEquals(PromptControl.Cancelling, resolvePromptControl(PromptPhase.Busy, draftIsBlank = false, isCancelling = true))
    }
}
