/*
 * Builds the whole chat screen state in one pass from the projection, the shown editor content,
 * pending permissions and elicitations, the backend bar inputs and the send access status.
 * chatUiState derives a few shared flags first, then builds the content rows, and reuses those
 * rows when it assembles the background task cards, so the content must be computed before the
 * task section. The prompt phase comes from promptPhase, which ranks a working turn above a held
 * queue. Nothing is mutated, and the same inputs give the same state apart from the zone, which is
 * taken from the system default.
 */
@file:JvmName("ChatUiStateMapperKt")

package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.account.SendAccessStatus
import com.welterex.neo.frontend.account.presentation.mapper.blockedSendMessage
import com.welterex.neo.frontend.chat.application.port.ToolPathResolver
import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.PendingPermission
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.draft.EditorContent
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.frontend.chat.presentation.runtime.acceptsMessages
import com.welterex.neo.frontend.chat.presentation.runtime.isModelSettling
import com.welterex.neo.frontend.chat.presentation.runtime.isQueueHeld
import com.welterex.neo.frontend.chat.presentation.state.ChatProcessUiState
import com.welterex.neo.frontend.chat.presentation.state.ChatUiState
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.frontend.chat.presentation.state.ModelSelectorUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptCompletionUiState
import com.welterex.neo.frontend.chat.presentation.state.PromptPhase
import com.welterex.neo.frontend.chat.presentation.state.PromptUiState
import com.welterex.neo.frontend.chat.presentation.state.ThinkingSelectorUiState
import com.welterex.neo.plugin.backend.registry.BackendInstanceState
import com.welterex.neo.plugin.engine.core.RuntimeState
import java.time.ZoneId

/**
 * Pure conversion from a [ChatProjection] and the shown editor content to the [ChatUiState].
 */
internal fun chatUiState(
    active: ActiveChatInput?,
    projection: ChatProjection,
    shown: EditorContent,
    pendingPermissions: Map<String, PendingPermission>,
    permissionMode: PermissionMode,
    backendBar: BackendBarInput,
    toolPathResolver: ToolPathResolver,
    completion: PromptCompletionUiState?,
    pendingElicitations: Map<String, PendingElicitation> = emptyMap(),
    elicitationAnswers: ElicitationAnswers = ElicitationAnswers(),
    access: SendAccessStatus = SendAccessStatus.Allowed,
): ChatUiState {
    // The projected chat; every section below reads from this single snapshot.
    val chat = projection.chat
    // Read-only applies only to an open tab whose runtime failed; with no active chat, a failure
    // does not lock the prompt. The flag takes effect through canSend.
    val readOnly = active != null && chat.runtime.isFailure
    // The bar follows the open tab's owner once the chat has started.
    val viewedBackendId = if (active != null && chat.isStarted) active.backendId else backendBar.selectedBackendId
    // Only the Connected state counts; any other backend instance state disables sending.
    val connected = backendBar.connectionState is BackendInstanceState.Connected
    // Drives interruptable; promptPhase re-reads the same runtime flag.
    val working = chat.runtime.isWorking
    // Built before the rest because its rows feed chatCardsByTask when the background task section
    // is assembled.
    val content =
        chatContentUiState(
            elements = chat.elements,
            engineState = chat.runtime,
            pendingPermissions = pendingPermissions,
            toolPathResolver = toolPathResolver,
            errorStatus = projection.errorStatus,
            turnUsage = chat.turnUsage,
            edit = shown.content.edit,
            pendingElicitations = pendingElicitations,
            elicitationAnswers = elicitationAnswers,
        )
    // canSend needs all five conditions: connected, not read-only, a non-null prompt draft, a
    // projection that accepts messages, and Allowed access. A Blocked access therefore disables
    // sending and also supplies the error message, but only when projection.error is null, because
    // a projection error takes priority. The cwd and the started backend id are exposed only once
    // the chat has started. Background tasks get a ChatRowContext with the system zone and a null
    // engine state.
    val chatUi =
        ChatUiState(
            activeChatId = active?.chatId,
            content = content,
            process =
                ChatProcessUiState(
                    error = projection.error ?: (access as? SendAccessStatus.Blocked)?.let { ErrorUiState(blockedSendMessage(it.reason)) },
                    isLoadingHistory = chat.runtime == RuntimeState.Loading,
                ),
            prompt =
                PromptUiState(
                    draft = shown.content.prompt,
                    generation = shown.generation,
                    canSend = connected && !readOnly && shown.content.prompt != null && projection.acceptsMessages && access == SendAccessStatus.Allowed,
                    phase = promptPhase(projection),
                    isBusy = working,
                    isCancelling = chat.runtime == RuntimeState.Cancelling,
                    completion = completion,
                    contextUsage = chat.contextUsage,
                    permissionMode = permissionMode,
                    // null active => no open tab yet => the picker shows a loading skeleton.
                    modelSelector = if (active == null) ModelSelectorUiState.Loading else chat.modelSelection.toSelectorState(isModelSettling(projection)),
                    // Same gate as the model picker: null active => skeleton.
                    thinkingSelector = if (active == null) ThinkingSelectorUiState.Loading else chat.thinkingLevel.toSelectorState(),
                    // Gated on the open chat, not on the selection.
                    modeSelector = if (active == null) null else chat.modeSelection.toSelectorState(),
                ),
            backends =
                backendBarUiState(
                    backends = backendBar.backends,
                    displayedBackendId = viewedBackendId,
                    startedBackendId = active?.backendId?.takeIf { chat.isStarted },
                    configError = backendBar.configError,
                    connectionState = backendBar.connectionState,
                    connectedBackendIds = backendBar.connectedBackendIds,
                    canSelect = !chat.isStarted,
                    agents = backendBar.agents,
                ),
            queue = queueUiState(projection.queue),
            // Chat cards keyed by task, matched against the built content rows.
            backgroundTasks =
                backgroundTasksUiState(
                    chat.elements,
                    ChatRowContext(toolPathResolver, ZoneId.systemDefault(), pendingPermissions.keys, null, chat.turnUsage),
                    chatCardsByTask(chat.elements, content.rows),
                ),
            startedCwd = active?.cwd?.takeIf { chat.isStarted },
        )
    return chatUi
}

/**
 * Busy wins over Held: while a turn is working, the prompt reports Busy even if the queue is held,
 * and it is Idle only when neither applies.
 */
private fun promptPhase(projection: ChatProjection): PromptPhase =
    when {
        projection.chat.runtime.isWorking -> PromptPhase.Busy
        // Reached only when no turn is working.
        isQueueHeld(projection) -> PromptPhase.Held
        else -> PromptPhase.Idle
    }
