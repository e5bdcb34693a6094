/*
 * Projects one bound chat session into a single StateFlow of ChatProjection, and routes user
 * intents such as send, queue, edit, cancel and selections back to that session's engine. bind
 * launches long-lived collectors in the injected scope, and each collector updates one slice of
 * the projection. A later bind or reset cancels those collectors. Intents read managedSession at
 * call time and launch engine calls in scope, logging failures rather than throwing; enqueue is
 * the exception, since it suspends and returns the outcome. Retry bookkeeping is delegated to
 * AutoRetryController and edit state to MessageEditController, and both are wired to this
 * projector's callbacks and shared projection.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.application.retry.AutoRetryController
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.SessionDirectory
import com.welterex.neo.frontend.chat.presentation.draft.DraftCommand
import com.welterex.neo.frontend.chat.presentation.draft.DraftStore
import com.welterex.neo.frontend.chat.presentation.state.ErrorUiState
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatState
import com.welterex.neo.plugin.engine.core.ModeSelection
import com.welterex.neo.plugin.engine.core.ModelSelection
import com.welterex.neo.plugin.engine.core.RetryInitiator
import com.welterex.neo.plugin.engine.core.ThinkingLevelSelection
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.plugin.engine.core.queue.RejectReason
import com.welterex.neo.plugin.engine.core.queue.SendOutcome
import com.welterex.neo.frontend.chat.application.retry.RetryEvent
import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.chatIntercepts
import com.welterex.neo.plugin.engine.core.ChatStateReducer
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.queue.SendOutcome.Rejected
import java.nio.file.Path
import java.util.concurrent.CancellationException
import mu.KotlinLogging
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

private val logger = KotlinLogging.logger {}

private val NOT_ACCEPTING = Rejected(RejectReason.NotAccepting)
private val DELIVERY_FAILED = Rejected(RejectReason.DeliveryFailed)

/** The reducer of a chat on a backend: the generic chat reducer with the backend's intercepts. */
private fun chatStateReducer(ports: BackendPorts): ChatStateReducer =
    ports.chatIntercepts().let { ChatStateReducer(it.intercepts(), it.transforms()) }

/** A chat whose recorded directory (a worktree) is gone can no longer run: it reads as failed. */
private fun ChatState.inRemovedWorktree(missing: Path): ChatState =
    copy(runtime = RuntimeState.SessionFailed("Worktree removed: $missing"))

/**
 * Bridges one bound [ManagedChatSession]'s core state into a [ChatProjection].
 * [bind] starts the collecting jobs and [reset] clears the projection.
 */
internal class ChatProjector(
    private val scope: CoroutineScope,
    private val draftStore: DraftStore,
    private val onStarted: () -> Unit = {},
    internal val onMcpSetupCompleted: suspend () -> Unit = { },
    private val preparePrompt: (
        suspend (Prompt) -> Prompt
    ) = { it },
) {
    // Every writer changes its own fields through update with copy, so concurrent collectors
    // touching different fields do not overwrite each other.
    internal val mutableProjection = MutableStateFlow(ChatProjection())
    internal val projection: StateFlow<ChatProjection> = mutableProjection.asStateFlow()

    // Handles are kept so cancelJobs can stop the collectors; retryJob is created per retry
    // request, not at bind.
    private var projectionJob: Job? = null
    private var retryStatusJob: Job? = null
    private var queueJob: Job? = null
    private var modelSetupJob: Job? = null
    private var mcpSetupJob: Job? = null
    private var retryJob: Job? = null

    // Null before the first bind and after reset; identity comparisons against it let late
    // callbacks detect that another session was bound.
    private var managedSession: ManagedChatSession? = null

    // Never cleared by bind or reset, so onStarted fires at most once for the projector's whole
    // lifetime.
    private val started = AtomicBoolean(false)

    /** Auto-retry bookkeeping lives in its own controller; the projector delegates. */
    private val autoRetry = AutoRetryController()

    /** The edit lifecycle — see [MessageEditController]. */
    private val edit = MessageEditController(
        mutableProjection,
        draftStore,
        { managedSession?.let { draftStore.editableSlot(it.chatId) } },
        this::stopRetry,
        autoRetry::reset,
        this::error,
    )

    /**
     * Begins collecting this session into the projection. Binding the session
     * that is already bound is a no-op; any other session replaces the
     * previous one's jobs.
     */
    fun bind(managed: ManagedChatSession) {
        if (managedSession === managed) return
        // The old collectors stop before managedSession switches, so their updates cannot land in
        // the new session's projection.
        cancelJobs()
        managedSession = managed

        // A missing worktree directory marks the chat as living in a removed worktree.
        val onDirectory: (ChatState) -> ChatState = when (val state = managed.directory) {
            is SessionDirectory.Missing -> { value -> value.inRemovedWorktree(state.missing) }
            is SessionDirectory.Present -> { value -> value }
        }

        // The projection is replaced wholesale, so no error, queue or edit field from the previous
        // session survives the bind.
        val reducer = chatStateReducer(managed.ports)
        mutableProjection.value = ChatProjection(
            chat = onDirectory(reducer.initialState),
            modelSetupNeeded = managed.modelSetup.state.value,
        )

        val chatSession = managed.session

        // One long-lived collection drives the pure reduction.
        projectionJob = scope.launch {
            // onDirectory is reapplied after every reduction, so the removed-worktree marker
            // persists even if the reducer rebuilds the state.
            chatSession.journal.updates().collect { event ->
                mutableProjection.update { it.copy(chat = onDirectory(reducer.fold(it.chat, event))) }
                notifyStarted()
            }
        }

        retryStatusJob = scope.launch {
            // The callback checks identity, so a retry requested after another session was bound
            // is dropped instead of running against the old engine.
            val editing = draftStore.editing(DraftSlot.Started(managed.chatId))
            autoRetry.events(chatSession, managed.awaitingUser, editing).collect { event ->
                when (event) {
                    is RetryEvent.Status -> mutableProjection.update { it.copy(errorStatus = event.status) }
                    is RetryEvent.FireAttempt -> if (managedSession === managed) {
                        // Stored so stopRetry can cancel and await this retry when an edit begins.
                        retryJob = scope.launch { performRetry(chatSession, event.initiator) }
                    }
                }
            }
        }

        queueJob = scope.launch {
            chatSession.queue.collect { entries ->
                mutableProjection.update { it.copy(queue = entries) }
            }
        }

        modelSetupJob = scope.launch {
            managed.modelSetup.state.collect { setupState ->
                mutableProjection.update { it.copy(modelSetupNeeded = setupState) }
            }
        }
        // Null when the session has no such setup; otherwise every completion emission invokes
        // onMcpSetupCompleted.
        mcpSetupJob = managed.jetBrainsMcp?.let { setup ->
            scope.launch {
                awaitMcpSetup(setup)
            }
        }
    }

    /** Fires [onStarted] once per projector. */
    private fun notifyStarted() {
        // compareAndSet succeeds only for the first caller, even when several events arrive
        // concurrently.
        if (started.compareAndSet(false, true)) onStarted()
    }

    /** Drops everything this projector was projecting and returns it to pristine. */
    fun reset() {
        // Collectors are cancelled first, so none of them can repopulate the fresh projection.
        cancelJobs()
        managedSession = null
        mutableProjection.value = ChatProjection()
    }

    /** Explicit user retry; a no-op while the user is editing a message. */
    fun retryNow() {
        if (isEditing()) return
        autoRetry.retryNow()
    }

    fun stopAutoretry() {
        autoRetry.stopAutoretry()
    }

    /** Cancels the in-flight auto-retry job and tells the retry controller an edit began. */
    private fun stopRetry() {
        // The handle is cleared up front, and editBegan is called even when nothing is bound or no
        // retry is in flight.
        val inFlight = retryJob.also { retryJob = null }
        autoRetry.editBegan()
        val current = managedSession ?: return
        if (inFlight == null) return
        scope.launch {
            // cancelAndJoin waits for the retry coroutine to finish; the engine releases its retry
            // claim in retry's finally, so no requested retry is left behind to clear.
            inFlight.cancelAndJoin()
        }
    }

    private fun cancelJobs() {
        retryJob = null
        // listOfNotNull skips absent handles, so calling this before any bind, or twice, does
        // nothing extra.
        listOfNotNull(
            projectionJob,
            retryStatusJob,
            queueJob,
            modelSetupJob,
            mcpSetupJob,
        ).forEach(Job::cancel)
        modelSetupJob = null
        mcpSetupJob = null
        projectionJob = null; retryStatusJob = null; queueJob = null
    }

    fun showSafeError(error: ErrorUiState) {
        // This replaces any current error; it is removed again by clearError or by the next send
        // or enqueue.
        mutableProjection.update { it.copy(error = error) }
    }

    fun clearError() {
        mutableProjection.update { it.copy(error = null) }
    }

    /**
     * Re-drives the engine for an auto-retry. A [CancellationException]
     * propagates; any other failure is only logged.
     */
    private suspend fun performRetry(
        chat: ChatSession,
        initiator: RetryInitiator,
    ) {
        try {
            chat.engine.retry(initiator)
        } catch (cause: CancellationException) {
            // Rethrowing lets a cancellation from stopRetry actually end the coroutine instead of
            // being logged as a failed retry.
            throw cause
        } catch (cause: Throwable) {
            logger.warn(cause) { "Auto-retry failed" }
        }
    }

    internal fun error(cause: Throwable) {
        logger.warn(cause) { "Chat engine operation failed" }
    }

    // ---- send (the user-intent surface; single engine boundary) ----------------

    /**
     * Fire-and-forget send: the input slot is cleared, then the prompt is
     * delivered in [scope]. Does nothing while the chat does not accept messages.
     */
    fun send(prompt: Prompt) {
        // Returning before the draft command means a prompt sent while the chat is not accepting
        // leaves the input untouched.
        val current = acceptingTarget() ?: return
        // The draft is cleared synchronously, before delivery is launched, so the input empties
        // even though sending happens later.
        draftStore.dispatch(DraftCommand.FromSend.ClearAfterSend)
        deliver(current, prompt)
    }

    /**
     * Suspending variant of [send]: waits until the chat accepts messages,
     * then sends and returns the engine's outcome.
     */
    suspend fun enqueue(prompt: Prompt): SendOutcome {
        // With no bound session this returns at once, and acceptingTarget then yields null, giving
        // NOT_ACCEPTING.
        awaitAcceptingMessages()
        // The check is repeated because the wait also ends on a runtime failure or a rebind, and
        // neither of those means messages are accepted.
        val current = acceptingTarget() ?: return NOT_ACCEPTING
        // The old error is cleared before the attempt, so any error shown afterwards belongs to
        // this send.
        mutableProjection.update { it.copy(error = null) }
        val outcome = try {
            val engine = current.session.engine
            // preparePrompt runs inside the try, so its failures are also turned into
            // DELIVERY_FAILED.
            engine.send(preparePrompt(prompt))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            error(cause)
            DELIVERY_FAILED
        }
        onSent(outcome)
        return outcome
    }

    // Both a bound session and acceptsMessages on the current projection snapshot are required.
    private fun acceptingTarget(): ManagedChatSession? =
        managedSession?.let { if (mutableProjection.value.acceptsMessages) it else null }

    private fun deliver(target: ManagedChatSession, prompt: Prompt) {
        mutableProjection.update { it.copy(error = null) }
        scope.launch {
            // Failures from preparePrompt or send are only logged; the caller of send never sees
            // them.
            runCatching {
                val engine = target.session.engine
                engine.send(preparePrompt(prompt))
            }
                .onSuccess(::onSent)
                .onFailure(::error)
        }
    }

    /** Suspends until the chat accepts messages, fails, or another session is bound. */
    internal suspend fun awaitAcceptingMessages() {
        val target = managedSession ?: return
        // StateFlow.first checks the current value immediately. For example, if session A is bound
        // and B is then bound, managedSession !== target becomes true and the wait ends.
        mutableProjection.first {
            managedSession !== target || it.acceptsMessages || it.chat.runtime.isFailure
        }
    }

    private fun onSent(outcome: SendOutcome) {
        when (outcome) {
            is SendOutcome.Dispatched -> autoRetry.reset()
            is SendOutcome.Queued -> Unit
            is SendOutcome.Rejected -> onRejected(outcome.reason)
        }
    }

    private fun onRejected(reason: RejectReason) {
        // Only SessionDead becomes visible in the UI; any other rejection reason changes nothing.
        if (reason == RejectReason.SessionDead) {
            mutableProjection.update { it.copy(error = ErrorUiState(SESSION_ENDED_ERROR)) }
        }
    }

    // ---- queue -------------------------------------------------------------------

    fun resumeQueue() {
        val current = managedSession ?: return
        if (isEditing()) return
        // A held queue dispatches on resume, which starts a fresh retry streak.
        val dispatches = isQueueHeld(mutableProjection.value)
        scope.launch {
            runCatching { current.session.engine.resumeQueue() }
                .onSuccess { if (dispatches) autoRetry.reset() }
                .onFailure(::error)
        }
    }

    fun removeQueued(id: QueuedMessageId) {
        // The session is captured before launching, so a rebind during the call does not redirect
        // the removal.
        val current = managedSession ?: return
        scope.launch {
            runCatching { current.session.engine.removeQueued(id) }
                .onFailure(::error)
        }
    }

    fun clearQueue() {
        // As with removeQueued, the engine call targets the session bound at call time.
        val current = managedSession ?: return
        scope.launch {
            runCatching { current.session.engine.clearQueue() }
                .onFailure(::error)
        }
    }

    // ---- edit --------------------------------------------------------------------

    internal fun isEditing(): Boolean = edit.isEditing()

    fun beginEdit(messageKey: String) {
        edit.beginEdit(messageKey)
    }

    fun cancelEdit() {
        edit.cancelEdit()
    }

    internal suspend fun commitEditAndSend(prompt: Prompt) {
        val current = managedSession ?: return
        // preparePrompt is applied before the edit controller sends; the call does nothing when no
        // session is bound.
        edit.applyEdit(current.session.engine, preparePrompt(prompt))
    }

    // ---- cancellation ------------------------------------------------------------

    fun cancel() {
        val current = managedSession ?: return
        scope.launch {
            // The running turn is cancelled asynchronously; a failure is shown and logged.
            cancelSession(current)
        }
    }

    fun cancelBackgroundWork(key: BackgroundWorkKey) {
        // The key is passed to the engine without checking it against the projection.
        val current = managedSession ?: return
        scope.launch {
            cancelBackgroundWork(current, key)
        }
    }

    // ---- typed engine endpoint validation (UI narrows; Core rederives truth) ---

    fun selectModel(modelId: ModelId): Boolean {
        // true means the request was launched, not that the engine accepted it; engine failures
        // only reach the log.
        val current = managedSession ?: return false
        val selection = mutableProjection.value.chat.modelSelection
        // This only requires a non-empty catalog; unlike thinking levels and modes, the id itself
        // is not checked against it here.
        if (selection !is ModelSelection.Catalog || selection.models.isEmpty()) return false

        scope.launch {
            runCatching { current.session.engine.selectModel(modelId) }
                .onFailure(::error)
        }
        return true
    }

    fun selectThinkingLevel(levelId: ThinkingLevelId): Boolean {
        val current = managedSession ?: return false
        val selection = mutableProjection.value.chat.thinkingLevel
        if (selection !is ThinkingLevelSelection.Catalog) return false
        // An id absent from the current catalog is refused locally, without reaching the engine.
        if (selection.levels.none { it.id == levelId }) return false

        scope.launch {
            runCatching { current.session.engine.selectThinkingLevel(levelId) }
                .onFailure(::error)
        }
        return true
    }

    fun selectMode(modeId: AgentModeId) {
        val current = managedSession ?: return
        val selection = mutableProjection.value.chat.modeSelection
        // Unlike the other selectors, this one reports nothing, so a refused mode is silent to the
        // caller.
        if (selection !is ModeSelection.Catalog) return
        if (selection.modes.none { it.id == modeId }) return

        scope.launch {
            runCatching { current.session.engine.selectMode(modeId) }
                .onFailure(::error)
        }
    }

}
