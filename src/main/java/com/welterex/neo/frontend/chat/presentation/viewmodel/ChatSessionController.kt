/*
 * These flags read the chat projection's current snapshot; a runtime holds a conversation once
 * started or while its state is Loading.
 *
 * Coordinates which chat runtime is active and which backend is selected in the chat window,
 * through the runtime binding and the config selection. Backend selection, draft reconciliation
 * and new-chat requests may deactivate the current unstarted draft, update the selection and then
 * start a chat session. Starting a session suspends in the start-chat use case, and its result is
 * activated on the binding only while the same backend is still selected. Every activation path
 * ends in bind, so the selection follows the activated runtime's backend. Connect failures are
 * logged and shown on the empty chat projector, while failures opening a stored chat go to the
 * feedback controller.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.failure.FailureException
import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.port.BackendDisconnectListener
import com.welterex.neo.frontend.chat.application.service.ChatSessionService
import com.welterex.neo.frontend.chat.application.usecase.DisconnectBackendUseCase
import com.welterex.neo.frontend.chat.application.usecase.OpenReplayUseCase
import com.welterex.neo.frontend.chat.application.usecase.StartChatUseCase
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.PermissionMode
import com.welterex.neo.frontend.chat.presentation.effect.WorkspaceEffect
import com.welterex.neo.frontend.chat.presentation.mapper.FailureMessageMapper
import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjector
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.serialization.JournalOrigin
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging

private val ChatRuntime.isStarted: Boolean
    get() = chat.projection.value.chat.isStarted

/**
 * Whether this runtime holds an open or opening conversation.
 */
private val ChatRuntime.holdsConversation: Boolean
    get() = isStarted || chat.projection.value.chat.runtime == RuntimeState.Loading

/**
 * Drives the chat session lifecycle for the chat window:
 *
 *  - opening the chat for a backend
 *  - focusing / opening an existing chat
 *  - starting a brand-new chat on the current backend
 *  - switching the backend
 *
 * ROLE: orchestration that mutates out-of-scope state (session service, runtime lifecycle,
 * draft backend switching).
 *
 * collaborates with: [ChatRuntimeBinding], [ChatSessionService], [BackendDisconnectListener],
 * [DisconnectBackendUseCase], [ChatProjector], [ChatFeedbackController].
 */
internal class ChatSessionController(

    /** Scope the controller runs coroutines in; drives `connect`/`disconnect`/`focusChat`. */
    private val scope: CoroutineScope,
    /** The runtime binder; deactivate/activate plus the selected-backend / permission flows. */
    private val runtimeBinding: ChatRuntimeBinding,
    private val selection: ChatConfigSelection,
    /** Looks up chat sessions and remembers permission modes. */
    private val sessionService: ChatSessionService,
    /** Consulted by [connect] to request a session refresh for an already connected backend. */
    private val connectedBackendIds: StateFlow<Set<String>>,
    /** Notified before a backend is disconnected. */
    private val disconnectListener: BackendDisconnectListener,
    /** Projects an empty chat so connect failures have a place to surface. */
    private val emptyChat: ChatProjector,
    /** Reports chat-open failures and reveals the chat place after opening a chat. */
    private val feedback: ChatFeedbackController,
    backendService: BackendRegistry,
    /** Handed to [StartChatUseCase] when starting a chat. */
    placeRegistry: ChatPlaceManager,
    /** Resolves the directory new chats are created in. */
    private val chatDirectory: () -> Path,
) {

    private val logger: KLogger = KotlinLogging.logger {}

    /**
     * Built once per controller and called as a function. Every start path passes the current
     * chatDirectory() result and the binding's inactive permission mode and draft owner.
     */
    private val startChat = StartChatUseCase(sessionService, placeRegistry)

    private val disconnectBackend = DisconnectBackendUseCase(backendService)

    /** Switches the permission mode, persisting it when it is ASK or the active runtime holds a
     *  conversation. With no active runtime the mode is still selected, so the next chat starts in it. */
    fun selectPermissionMode(mode: PermissionMode) {
        // With no active runtime, the mode goes only to the binding's selection and nothing is
        // persisted.
        val active = runtimeBinding.active.value
        if (active == null) {
            runtimeBinding.selectPermissionMode(mode)
            return
        }
        // The mode is applied to the runtime before the check below. Choosing a mode other than
        // ASK on a runtime that holds no conversation changes the runtime but leaves the
        // remembered mode as it was.
        active.selectPermissionMode(mode)
        // Remember the mode for the configuration of the runtime it was applied to.
        if (mode == PermissionMode.ASK || active.holdsConversation) {
            sessionService.rememberPermissionMode(active.configuration, mode)
        }
    }

    /** Persists the runtime's current permission mode when it was delivered. */
    fun rememberPermissionModeIf(runtime: ChatRuntime, delivered: Boolean) {
        // When delivered is false, nothing is persisted. Otherwise the runtime's current mode is
        // stored under its configuration.
        if (delivered) runtime.permissionMode.value?.let { sessionService.rememberPermissionMode(runtime.configuration, it) }
    }

    /** Keeps the backend of an unstarted draft consistent with the available backends. A started
     *  chat is left untouched. */
    fun reconcileDraftBackend(available: List<BackendDescriptor>) {
        val active = runtimeBinding.active.value
        // A null active runtime makes this check false, so reconciliation still runs when no chat
        // is open.
        if (active?.isStarted == true) return
        // An unconfigured managed agent retires the draft instead of falling back to another backend.
        if (active != null && selection.isUnconfiguredManagedAgent(active.configuration.backendId)) {
            runtimeBinding.deactivate()
            return
        }
        // While the selected backend is still available, any draft is kept as it is.
        if (selection.isSelectedAvailable(available)) return
        // Falling back to another backend invalidates any draft.
        if (active != null) runtimeBinding.deactivate()
        // The selection moves to the backend that newChatBackend picks from the given list. This
        // happens with or without a draft.
        selection.follow(selection.newChatBackend(available))
    }

    /**
     * Selects the backend a NEW chat starts on and connects it unless it still needs setup.
     * A started chat keeps its backend.
     */
    fun selectBackend(id: String) {
        // An id that is not selectable is ignored completely, and the current draft is not
        // dismissed.
        if (!selection.isSelectable(id)) return
        val active = runtimeBinding.active.value
        // A started chat's selector stays inert until the user opens a new chat.
        if (active?.isStarted == true) return

        // A draft on another backend is dismissed; a draft on the same backend is kept.
        if (active != null && active.configuration.backendId != id) {
            runtimeBinding.deactivate()
        }
        // The backend is chosen even when it still needs setup, so the selection shows it without
        // connecting.
        selection.chooseBackend(id)
        // A backend that still needs setup is not connected yet.
        if (selection.needsSetup(id)) return
        connect()
    }

    /** Drops an unstarted draft whose cwd is no longer the chat directory. Returns whether such a
     *  draft was dismissed. */
    fun releaseDraftOutsideChatDirectory(runtime: ChatRuntime) =
        if (!runtime.isStarted && runtime.configuration.cwd != chatDirectory()) {
            // The method returns false for a started runtime, and also for an unstarted one whose
            // cwd equals the current chatDirectory() result.
            runtimeBinding.deactivate(); true
        } else false

    /** Starts a chat session on the selected backend and, when that backend is already connected,
     *  requests a session refresh. */
    fun connect() {
        // With no backend selected, nothing is started and no refresh is requested.
        val backendId = runtimeBinding.selectedBackendId.value ?: return
        // This is read before launching, so the refresh decision reflects the connected set at
        // call time.
        val existed = backendId in connectedBackendIds.value
        // The active runtime is captured here so the coroutine can compare it by reference later.
        val requestedOver = runtimeBinding.active.value
        // For example, if the user selects backend "b" after connect() is called for "a" but
        // before this block runs, the selected id no longer matches. The start is then skipped.
        scope.launch {
            // A backend switch or new draft made before this coroutine ran supersedes the request.
            val superseded = runtimeBinding.active.value !== requestedOver ||
                runtimeBinding.selectedBackendId.value != backendId
            if (!superseded) startChatSession(backendId)
        }
        // The refresh is requested right away in the caller and does not wait for the launched
        // start.
        if (existed) {
            runtimeBinding.requestSessionRefresh()
        }
    }

    /**
     * Connects the selected backend when that can happen without asking. With a product backend id,
     * that backend is only chosen when no chat is open and there is no usable selection yet.
     */
    fun connectIfInstalled(productBackendId: String?) {
        if (productBackendId != null) {
            // With a product backend id, an open chat stops the method before any selection change
            // or connect.
            if (runtimeBinding.active.value != null) return
            if (!selection.chooseIfNoUsableSelection(productBackendId)) return
        }
        // When no product id is given, this readiness check is the only gate.
        if (canConnectWithoutAsking()) connect()
    }

    fun disconnect() {
        val backendId = runtimeBinding.selectedBackendId.value ?: return
        // The listener is told in the caller before the disconnect coroutine is launched.
        disconnectListener.onBackendDisconnecting(backendId)
        scope.launch {
            disconnectBackend(backendId)
        }
    }

    /**
     * Tears down any active chat and starts a NEW one on the backend a new chat should use,
     * unless that backend still needs setup.
     */
    suspend fun openNewChat() {
        // Deactivation comes first, so the old chat is torn down even when no backend is selected
        // or the backend still needs setup.
        runtimeBinding.deactivate()
        selection.follow(selection.newChatBackend())
        val backendId = runtimeBinding.selectedBackendId.value ?: return
        if (selection.needsSetup(backendId)) return
        startChatSession(backendId)
    }

    /** Focuses the chat with this id, opening it from the session service when it is not active. */
    fun focusChat(chatId: ChatId) {
        scope.launch {
            try {
                // A chat that is already active is not reopened. It is only revealed.
                if (runtimeBinding.activeChat(chatId) == null) {
                    val opened = sessionService.session(chatId)
                    if (opened == null) {
                        feedback.showError(UiText.Resource("chat.title.unavailable"))
                        return@launch
                    }
                    // bind makes the selection follow the reopened chat's backend.
                    bind(runtimeBinding.activateOpen(opened))
                }
                feedback.emit(WorkspaceEffect.RevealPlace)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                logger.warn(error) { "Opening chat $chatId failed" }
                // The user sees product text, not the exception's message.
                feedback.showError(UiText.Resource("chat.title.openFailed"))
            }
        }
    }

    /** Opens a stored chat session as a replay and reveals the chat place. */
    fun openReplay(session: ChatSession, origin: JournalOrigin) {
        // This runs in the caller without a try/catch, so any failure in the replay use case or
        // activation propagates to the caller.
        val opened = OpenReplayUseCase(chatDirectory()).invoke(session, origin)
        bind(runtimeBinding.activateReplay(opened))
        feedback.emit(WorkspaceEffect.RevealPlace)
    }

    /** Starts a chat on the backend and binds it only while that backend is still selected. */
    suspend fun requestAndBindChatSession(backendId: String): ChatRuntime? {
        // This call suspends, so the selection may change before it returns.
        val created = startChat(backendId, chatDirectory(), runtimeBinding.inactivePermissionMode.value, runtimeBinding.draftOwner)
        // When the selection moved to another backend meanwhile, the created session is not
        // activated and null is returned.
        if (runtimeBinding.selectedBackendId.value != backendId) {
            return null
        }
        return bind(runtimeBinding.activateUnstarted(created))
    }

    /**
     * Prepares an unstarted chat on the backend in the chat directory and binds it. With
     * [restoreRememberedModel], an unstarted draft already on that backend is reused instead.
     */
    suspend fun connectHere(backendId: String, restoreRememberedModel: Boolean): ManagedChatSession? {
        // Only an unstarted draft on the same backend qualifies for reuse.
        val reusable = runtimeBinding.active.value
            ?.takeIf { !it.isStarted && it.configuration.backendId == backendId }
        // With restoreRememberedModel false, a new session is always created, even when a reusable
        // draft exists.
        if (restoreRememberedModel && reusable != null) return reusable.managedSession
        val created = startChat(
            backendId,
            chatDirectory(),
            runtimeBinding.inactivePermissionMode.value,
            runtimeBinding.draftOwner,
            restoreRememberedModel,
        )
        // Unlike requestAndBindChatSession, there is no check of the selected backend. The created
        // session is always activated, and the selection follows it.
        bind(runtimeBinding.activateUnstarted(created))
        return created
    }

    /** Makes the selection follow the runtime's backend and returns the runtime. */
    fun bind(runtime: ChatRuntime): ChatRuntime {
        // Each activation path calls this, so the selected backend stays aligned with the runtime
        // that was activated.
        selection.follow(runtime.configuration.backendId)
        return runtime
    }

    /** Whether the selected backend can be connected without asking: no chat is open and the
     *  selected backend is ready. */
    private fun canConnectWithoutAsking(): Boolean {
        if (runtimeBinding.active.value != null) return false
        // A null selection gives null here, which is not equal to true, so the result is false.
        return runtimeBinding.selectedBackendId.value?.let(selection::isReady) == true
    }

    private suspend fun startChatSession(backendId: String) {
        // The previous error is cleared before each attempt, so a stale failure does not stay
        // visible after a retry.
        emptyChat.clearError()
        try {
            requestAndBindChatSession(backendId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            logger.warn(error) { "Connecting to $backendId failed" }
            emptyChat.showSafeError(connectError(backendId, error))
        }
    }

    // A FailureException carries a categorized failure, shown through the category message with its
    // detail; any other error shows only its own message as detail.
    private fun connectError(backendId: String, error: Throwable): ErrorUiState {
        // The title names the backend through its display name, whatever kind of error occurred.
        val title = UiText.Resource("chat.title.connectFailed", listOf(selection.displayName(backendId)))
        // Any error that is not a FailureException leaves failure null and falls through to the
        // generic state below.
        val failure = (error as? FailureException)?.failure
        if (failure != null) {
            return ErrorUiState(
                title = title,
                cause = FailureMessageMapper.byCategory(failure.category, "Example Assistant"),
                detail = failure.detail,
            )
        }
        // When the error has no message, copyable is null.
        return ErrorUiState(title, detail = error.message)
    }
}
