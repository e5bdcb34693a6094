/*
 * Builds and remembers the PromptController that drives the chat prompt, wiring the editing state,
 * an attachment receiver and a drop target from AttachmentUseCases. The controller is created once
 * per editing state, scope and attachments, and its callbacks read rememberUpdatedState holders,
 * so later recompositions swap in new state and lambdas without rebuilding it. Three effects then
 * focus the field, forward completion tokens and reset the selection.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState

import com.welterex.neo.frontend.chat.application.usecase.AttachmentUseCases
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.mapper.token.PromptCompletableToken
import com.welterex.neo.frontend.chat.presentation.state.PromptUiState
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.Prompt

/**
 * By default message editing is off: isEditingMessage and editAvailable report false, and
 * onEditLastMessage does nothing.
 */
@Composable
fun rememberPromptController(
    state: PromptUiState,
    attachments: AttachmentUseCases,
    onDraftChange: (Prompt) -> Unit,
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
            editingState = editing,
            coroutineScope = coroutineScope,
            onPaste = attachments.paste,
            onResolveMentions = attachments.resolveMentions,
        ) { action -> latestOnAction(action) }
        PromptController(
            editing = editing,
            attachmentReceiver = receiver,
            dropTarget = PromptDropTarget(editing, receiver, attachments.drop, attachments.dropConsumed),
            pickFile = attachments.pickFile,
            focusedFile = attachments.focusedFile,
            coroutineScope = coroutineScope,
            getState = { latestState },
            onSend = { prompt -> latestOnSend(prompt) },
            onPromptToken = { token -> latestOnPromptToken(token) },
            onMentionClick = { mention -> latestOnMentionClick(mention) },
            onAction = { action -> latestOnAction(action) },
            isEditingMessage = { latestIsEditingMessage() },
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
