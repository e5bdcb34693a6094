/*
 * Exposes the composer's draft, completion popup and send controls to the screen, and keeps only
 * the suggestion selection as its own state. Completion is worked out again on every read: the
 * token under the cursor picks the matching popup from the upstream UI state, unless the current
 * text equals the dismissed text. The selection lives in a Compose int state and is clamped
 * against the live list length when it is read. Actions are reported through onAction before the
 * draft is edited, and the suspending mention edits run on the given scope.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

import com.welterex.neo.frontend.chat.application.mention.mentionOf
import com.welterex.neo.frontend.chat.application.mention.selectMentionOf
import com.welterex.neo.frontend.chat.application.usecase.PickAttachmentFileUseCase
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.action.MentionKind
import com.welterex.neo.frontend.chat.presentation.action.mentionKind
import com.welterex.neo.frontend.chat.presentation.mapper.mention.mentionDisplayName
import com.welterex.neo.frontend.chat.presentation.mapper.token.PromptCompletableToken
import com.welterex.neo.frontend.chat.presentation.state.MentionSuggestionUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptUiState
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.SlashCommand

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import com.welterex.neo.frontend.chat.application.usecase.AttachmentUseCases

/**
 * Screen-scope facade over the composer's mechanics: slash/mention completion state and
 * selection, draft editing ([editing]), attachments, drop targeting and the send-gate.
 *
 * [attachmentReceiver] and [dropTarget] are the screen-scope collaborators the composer surface
 * attaches. Add-context / add-file append a mention here.
 */
@Stable
class PromptController(
    val editing: ChatPromptState,
    val attachmentReceiver: PromptAttachmentReceiver,
    val dropTarget: PromptDropTarget,
    /** Picks a file to attach; null means cancelled. */
    private val pickAttachmentFile: PickAttachmentFileUseCase,
    /** The focused buffer's file, used to resolve the focused-lines mention. */
    private val focusedFile: () -> Path?,
    private val scope: CoroutineScope,
    private val uiState: () -> PromptUiState,
    private val onSend: (Prompt) -> Unit,
    private val onPromptToken: (PromptCompletableToken?) -> Unit,
    private val onMentionClick: (MessageMention) -> Unit,
    private val onAction: (ChatAction) -> Unit,
    /** Whether the composer is in message-edit mode. */
    private val editingMessage: () -> Boolean = { false },
    /** Whether the last turn can be edited. */
    private val editAvailable: () -> Boolean = { false },
    /** Begins inline-editing the last user message. */
    private val onEditLastMessage: () -> Unit = {},
) {
    /** Selection within the active completion's current suggestion list (controller-owned). */
    private var selection by mutableIntStateOf(0)

    /** The upstream composed prompt UI state. */
    val state: PromptUiState get() = uiState()

    /** `true` while the composer has focus or a file is being dragged over the chat. */
    val highlighted: Boolean
        get() = editing.focused || dropTarget.draggingOverChat

    fun insertMention(mention: MessageMention) {
        editing.insertMention(mentionDisplayName(mention), mention)
        // Each insertion into the draft is followed by a focus request on the prompt field.
        editing.focusRequester.requestFocus()
    }

    fun appendQuote(quoted: String) {
        editing.appendQuote(quoted)
        editing.focusRequester.requestFocus()
    }

    fun openMention(mention: MessageMention) = onMentionClick(mention)

    /** The raw edit text — the controller's input for completion/mention queries. */
    val promptText: String get() = editing.text.text.toString()

    /** The slash/mention token the cursor is inside, or null — the controller's query input. */
    val completionToken: PromptCompletableToken? get() = editing.completionToken()

    // Dismissal is tied to the exact text, so any edit that changes the text brings the popup
    // back.
    private val dismissed: Boolean get() = editing.dismissedCompletionText == promptText

    /** Active completion popup, or null — computed from controller state, not persisted. */
    val completion: PromptCompletionUiState?
        get() = if (dismissed) {
            null
        } else {
            // A slash token only shows a Commands popup and a mention token only a Mentions popup;
            // a mismatched upstream popup yields null.
            when (completionToken) {
                is PromptCompletableToken.SlashCommand ->
                    uiState().completion as? PromptCompletionUiState.Commands
                is PromptCompletableToken.Mention ->
                    uiState().completion as? PromptCompletionUiState.Mentions
                null -> null
            }
        }

    // Counts from completion, so a dismissed popup counts as zero and blocks navigation.
    val suggestionCount: Int get() = completion?.size ?: 0

    /** Whether there is a suggestion list to navigate (popup phase). */
    val hasSelectableSuggestions: Boolean get() = suggestionCount > 0

    /** Selection clamped to the live list, so a shorter list cannot index out of range. */
    val selectedIndex: Int get() = if (selection >= suggestionCount) 0 else selection

    // Needs both the upstream gate and a non-null draft; send checks the draft again to get the
    // prompt.
    val canSend: Boolean get() = uiState().canSend && editing.draft() != null

    fun resetSelection() {
        selection = 0
    }

    fun selectPrevious() {
        val count = suggestionCount
        if (count == 0) return
        // Wraps around: with 3 suggestions at index 0, moving up selects 2. It starts from
        // selectedIndex, so a stale out-of-range selection counts as 0.
        selection = if (selectedIndex == 0) count - 1 else selectedIndex - 1
    }

    fun selectNext() {
        val count = suggestionCount
        if (count == 0) return
        // Wraps around: with 3 suggestions at index 2, moving down selects 0.
        selection = if (selectedIndex == count - 1) 0 else selectedIndex + 1
    }

    fun dismissSuggestions() {
        // Records the current text so the completion getter returns null until the text changes.
        editing.dismissedCompletionText = promptText
    }

    fun recordAction(action: ChatAction) {
        onAction(action)
    }

    fun send() {
        if (!canSend) return
        // canSend already checked the draft; the elvis keeps the draft non-null for onSend.
        val draft = editing.draft() ?: return
        onSend(draft)
        // Edit mode keeps the composer text.
        if (!isEditingMessage) editing.clear()
    }

    /** Whether the composer is in message-edit mode. */
    val isEditingMessage: Boolean get() = editingMessage()

    /** Whether the last turn is eligible for inline editing. */
    val canEditLastMessage: Boolean get() = editAvailable()

    /** Start inline-editing the last user message (no-op when ineligible). */
    fun editLastMessage() {
        if (editAvailable()) onEditLastMessage()
    }

    /** Cancels the in-progress message edit and refocuses the prompt. */
    fun cancelEdit() {
        // Only reports the cancel through onAction; leaving edit mode depends on whoever handles
        // the action.
        onAction(ChatAction.CancelEditMessage)
        editing.focusRequester.requestFocus()
    }

    fun notifyPromptToken() {
        // Passes null when the cursor is in no slash or mention token.
        onPromptToken(completionToken)
    }

    fun completeCommand(command: SlashCommand) {
        // Does nothing unless the cursor is in a slash token.
        val token = completionToken as? PromptCompletableToken.SlashCommand ?: return
        onAction(ChatAction.CompleteCommand)
        editing.replaceToken(token, command.name)
        // Marks the completed text as dismissed so the commands popup does not reopen over the
        // inserted name.
        editing.dismissedCompletionText = promptText
    }

    fun completeMention(suggestion: MentionSuggestionUiState) {
        val token = completionToken as? PromptCompletableToken.Mention ?: return
        when (suggestion) {
            is MentionSuggestionUiState.Navigate -> {
                // Descend into the directory and stay in the popup phase instead of inserting.
                editing.navigateToken(token, suggestion.navigateTo)
                // The directory lists new rows, so the selection restarts at the first one.
                resetSelection()
                // Reads the token again after navigation so the listener queries the new path.
                onPromptToken(completionToken)
            }
            is MentionSuggestionUiState.Insert -> {
                // Inserts the suggestion's own text and mention, with the kind taken from the
                // mention.
                acceptMention(token, suggestion.insertText, suggestion.mention, suggestion.mention.mentionKind())
            }
            is MentionSuggestionUiState.FocusedLines -> {
                // Re-resolve the suggested line range against the focused file.
                val file = focusedFile() ?: return
                // Builds a new mention from the focused file and the suggested start and end
                // lines; if no file is focused, nothing is inserted.
                val fresh = selectMentionOf(file, suggestion.mention.start.line, suggestion.mention.end.line)
                // The display text comes from the fresh mention, and the kind is reported as
                // LINES.
                acceptMention(token, mentionDisplayName(fresh), fresh, MentionKind.LINES)
            }
        }
    }

    /** Replaces the `@`-token with the chosen mention and reports the mention kind. */
    private fun acceptMention(
        token: PromptCompletableToken.Mention,
        insertText: String,
        mention: MessageMention,
        kind: MentionKind,
    ) {
        // The action is reported before the replacement starts, since that runs later on the
        // scope.
        onAction(ChatAction.CompleteMention(kind))
        // The replacement suspends, so it runs on the controller scope.
        scope.launch { editing.acceptMention(token, insertText, mention) }
        // Clears the token right away, without waiting for the launched replacement.
        onPromptToken(null)
    }

    fun selectSuggestion() {
        // Picks the row at the clamped index; an empty list or no popup does nothing.
        when (val current = completion) {
            is PromptCompletionUiState.Commands -> current.commands.getOrNull(selectedIndex)?.item?.let(::completeCommand)
            is PromptCompletionUiState.Mentions ->
                current.suggestions.rows.getOrNull(selectedIndex)?.let(::completeMention)
            null -> {}
        }
    }

    /** Inserts a `@` mention trigger and focuses the prompt so the mention popup can open. */
    fun addContext() {
        onAction(ChatAction.AddContext)
        editing.insertMentionTrigger()
        editing.focusRequester.requestFocus()
    }

    /** Picks a file and inserts it into the prompt as a mention. */
    fun addFile() {
        onAction(ChatAction.AddFile)
        // A cancelled pick returns null and inserts nothing, but the prompt is still focused
        // below.
        pickAttachmentFile()?.let { file ->
            // Building the mention suspends, so it runs on the controller scope.
            scope.launch {
                editing.insertMention(mentionDisplayName(file), mentionOf(file))
            }
        }
        // Runs right away, before the launched insertion finishes.
        editing.focusRequester.requestFocus()
    }
}

// Builds and remembers the PromptController that drives the chat prompt, wiring the editing state,
// an attachment receiver and a drop target from AttachmentUseCases. The controller is created once
// per editing state, scope and attachments, and its callbacks read rememberUpdatedState holders,
// so later recompositions swap in new state and lambdas without rebuilding it. Three effects then
// focus the field, forward completion tokens and reset the selection.
/**
 * By default message editing is off: isEditingMessage and editAvailable report false, and
 * onEditLastMessage does nothing.
 */
@Composable
fun rememberPromptController(
    state: PromptUiState,
    attachments: AttachmentUseCases,
    onDraftChange: (Prompt?) -> Unit,
    onPromptToken: (PromptCompletableToken?) -> Unit,
    onMentionClick: (MessageMention) -> Unit,
    onSend: (Prompt) -> Unit,
    onAction: (ChatAction) -> Unit,
    isEditingMessage: () -> Boolean = { false },
    editAvailable: () -> Boolean = { false },
    onEditLastMessage: () -> Unit = {},
): PromptController {
    val editing = rememberPromptEditingState(
        draft = state.draft,
        onDraftChange = onDraftChange,
    )
    val coroutineScope = rememberCoroutineScope()
    // Each latest value is read when it is called, so the lambdas passed below always see the
    // arguments from the newest recomposition.
    val latestState by rememberUpdatedState(newValue = state)
    val latestOnSend by rememberUpdatedState(newValue = onSend)
    val latestOnPromptToken by rememberUpdatedState(newValue = onPromptToken)
    val latestOnMentionClick by rememberUpdatedState(newValue = onMentionClick)
    val latestOnAction by rememberUpdatedState(newValue = onAction)
    val latestIsEditingMessage by rememberUpdatedState(newValue = isEditingMessage)
    val latestEditAvailable by rememberUpdatedState(newValue = editAvailable)
    val latestOnEditLastMessage by rememberUpdatedState(newValue = onEditLastMessage)
    // A new AttachmentUseCases instance rebuilds the receiver, the drop target and the controller,
    // but changed callbacks or state alone do not.
    val controller = remember(editing, coroutineScope, attachments) {
        // PromptDropTarget below gets this same receiver instance, so both use one receiver.
        val receiver = PromptAttachmentReceiver(
            state = editing,
            scope = coroutineScope,
            pasteFromClipboard = attachments.paste,
            resolveMentions = attachments.resolveMentions,
        ) { action -> latestOnAction(action) }
        PromptController(
            editing = editing,
            attachmentReceiver = receiver,
            dropTarget = PromptDropTarget(editing, receiver, attachments.drop, attachments.dropConsumed),
            pickAttachmentFile = attachments.pickFile,
            focusedFile = attachments.focusedFile,
            scope = coroutineScope,
            uiState = { latestState },
            onSend = { prompt -> latestOnSend(prompt) },
            onPromptToken = { token -> latestOnPromptToken(token) },
            onMentionClick = { mention -> latestOnMentionClick(mention) },
            onAction = { action -> latestOnAction(action) },
            editingMessage = { latestIsEditingMessage() },
            editAvailable = { latestEditAvailable() },
            onEditLastMessage = { latestOnEditLastMessage() },
        )
    }
    // Runs once per controller instance, so focus is requested when the prompt appears and again
    // only if the controller is rebuilt.
    LaunchedEffect(controller) {
        controller.editing.focusRequester.requestFocus()
    }
    // Restarts only when completionToken changes, so an equal token is not forwarded twice.
    LaunchedEffect(controller.completionToken) {
        controller.notifyPromptToken()
    }
    // Every change to promptText calls resetSelection after composition.
    LaunchedEffect(controller.promptText) {
        controller.resetSelection()
    }
    return controller
}
