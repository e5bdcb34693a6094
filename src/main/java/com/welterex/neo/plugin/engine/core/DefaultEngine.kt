/*
 * Turns user prompts into backend turns one at a time and records every step as an engine event
 * through the recorder. Prompts go through a MessageQueue, which can be held after a stop or a
 * failure. The queue drains only while the session is alive and no turn, cancel or retry is in
 * flight. Nearly all dispatch state is read and changed under a lock on dispatchState. Suspending
 * backend calls and joins happen outside that lock. Permission and elicitation requests from the
 * backend are passed to the hosts in separate coroutines. Every such request is always answered,
 * even when the host fails or the mediation is cancelled.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.failure.EngineCoreFailures
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.toFailure
import com.welterex.neo.plugin.engine.api.backend.BackendEventSink
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationHost
import com.welterex.neo.plugin.engine.api.host.PermissionHost
import com.welterex.neo.plugin.engine.api.host.denyDecision
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.ConfigState
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.SessionConfig
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.plugin.engine.core.edit.EditOutcome
import com.welterex.neo.plugin.engine.core.edit.EditRejectReason
import com.welterex.neo.plugin.engine.core.queue.DispatchHold
import com.welterex.neo.plugin.engine.core.queue.MessageQueue
import com.welterex.neo.plugin.engine.core.queue.QueuedMessage
import com.welterex.neo.plugin.engine.core.queue.QueuedMessageId
import com.welterex.neo.plugin.engine.core.queue.RejectReason
import com.welterex.neo.plugin.engine.core.queue.SendOutcome

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import mu.KotlinLogging

import kotlin.time.Duration.Companion.milliseconds

/**
 * The default [Engine]: records engine events, dispatches queued prompts to the [BackendSession]
 * one turn at a time, and mediates the backend's permission and elicitation requests through the
 * hosts.
 */
class DefaultEngine internal constructor(
    private val journal: EngineJournal,
    private val recorder: JournalRecorder,
    internal val backend: BackendSession,
    private val permissionHost: PermissionHost,
    private val elicitationHost: ElicitationHost,
    scope: CoroutineScope,
    /** true when restoring an existing session: records [EngineEvent.SessionLoadStarted]. */
    restoring: Boolean = false,
    /** The outgoing message queue; defaults to a fresh one. */
    private val queue: MessageQueue = MessageQueue(),
    ) : Engine {
    /** All engine work (turn launches, queue serialization, backend events) runs under this job;
     * [dispose] cancels it. */
    private val engineJob = SupervisorJob()
    /**
     * The caller's context supplies the dispatcher, but its job is replaced by engineJob, which
     * has no parent. Cancelling the caller's scope therefore does not stop engine work; only
     * dispose does. Because engineJob is a supervisor, one failing child does not cancel its
     * siblings.
     */
    private val engineScope = CoroutineScope(scope.coroutineContext + engineJob)

    /**
     * Host requests can wait on the human indefinitely. They run under their own child job of the
     * engine job, so a failed or interrupted turn can cancel them without touching other engine work.
     */
    private val hostRequestJob = SupervisorJob(engineJob)
    /**
     * cancelChildren on this job aborts only pending host requests. Cancelling engineJob also
     * cancels this job, since it is a child of engineJob.
     */
    private val hostRequestScope = CoroutineScope(engineScope.coroutineContext + hostRequestJob)

    /** The engine's dispatch state; it also serves as the lock under which that state and its
     * `record` are updated together. */
    private val dispatchState = DispatchState()

    init {
        // Recorded before the sink is attached, so SessionLoadStarted precedes any backend event
        // in the journal.
        if (restoring) recordAndUpdateLiveness(EngineEvent.SessionLoadStarted)
        backend.attach(object : BackendEventSink {
            // Called by the backend for each event; no branch here suspends, so slow host answers
            // never block the event stream.
            override fun emit(event: BackendEvent) {
                // A subagent-session event is unwrapped for mediation, but recorded as it arrived.
                val scoped = event as? BackendEvent.InSubagentSession
                val inner = scoped?.event ?: event
                // Mediated requests are not recorded here, while every other event reaches the
                // recorder through one of the last two branches.
                when {
                    // Host requests wait for an answer, so they are mediated asynchronously.
                    inner is BackendEvent.PermissionRequested -> launchPermissionMediation(inner)
                    inner is BackendEvent.ElicitationRequested -> launchElicitationMediation(inner)
                    // Only root-session config updates refresh the engine's config cache.
                    scoped == null && inner is BackendEvent.SessionConfigUpdated -> {
                        // A missing source is logged as UNKNOWN_CONFIG_UPDATE_SOURCE.
                        logModelCatalog(inner.source ?: UNKNOWN_CONFIG_UPDATE_SOURCE, inner.configs)
                        // The cache is replaced wholesale before the event is recorded, so select
                        // calls and turn-start reconciliation see the new catalog.
                        synchronized(dispatchState) { dispatchState.configs = inner.configs }
                        recordAndUpdateLiveness(EngineEvent.SessionConfigUpdated(inner.configs))
                    }
                    else -> recordAndUpdateLiveness(EngineEvent.FromBackend(event))
                }
            }

            // Called when the backend's event flow ends.
            override fun complete() {
                // The backend's event flow ended: the session is terminated, unless the engine is
                // already being disposed.
                if (engineJob.isActive) recordAndUpdateLiveness(EngineEvent.SessionTerminated)
            }
        })
    }

    /**
     * Records [event] and advances session liveness under the engine's lock. Returns whether the
     * recorder accepted the event.
     */
    private fun recordAndUpdateLiveness(event: EngineEvent): Boolean = synchronized(dispatchState) {
        // Liveness flips before recording, so nothing observing the record can still see the
        // session as alive.
        if (event.endsSession()) dispatchState.liveness = EngineLiveness.SessionDead
        val accepted = recorder.record(event)
        // Runs after recording, so an AgentTurnEnded is in the journal before any user message
        // that dispatchNext then records.
        trackAgentTurn(event)
        accepted
    }

    /** Tracks agent-initiated turns from backend boundary events. Must be called under [dispatchState]. */
    private fun trackAgentTurn(event: EngineEvent) {
        // Only events wrapped as FromBackend can mark agent-turn boundaries; config updates and
        // engine-originated events are ignored.
        val backendEvent = (event as? EngineEvent.FromBackend)?.event ?: return
        when (backendEvent) {
            is BackendEvent.AgentTurnStarted -> dispatchState.agentTurnRunning = true
            is BackendEvent.AgentTurnEnded -> {
                dispatchState.agentTurnRunning = false
                // The end of an agent turn may release a message that waited in the queue.
                dispatchNext()
            }
            else -> { /* not a turn boundary */
            }
        }
    }

    /**
     * Example: the queue is held after a stop, no turn runs and nothing is in flight. The prompt
     * is drafted and dispatched without ever entering the queue. If a retry is still in flight, it
     * goes to the front instead and is reported Queued at position 1.
     */
    override suspend fun send(prompt: Prompt): SendOutcome {
        synchronized(dispatchState) {
            check(engineJob.isActive) { "The engine is disposed" }
            if (dispatchState.liveness == EngineLiveness.SessionDead) {
                return SendOutcome.Rejected(RejectReason.SessionDead)
            }
            // Sending while the queue is held clears the hold. The fresh message dispatches at once,
            // unless a stop or a retry is still in flight; then it waits at the front of the queue.
            if (isHeld() && !dispatchState.turnInProgress && isAlive()) {
                queue.setHold(DispatchHold.None)
                if (!dispatchState.cancelInFlight && !dispatchState.retryInFlight) {
                    val draft = queue.draft(prompt)
                    dispatch(draft)
                    return SendOutcome.Dispatched(draft.id)
                }
                return SendOutcome.Queued(enqueue(prompt, first = true).id, 1)
            }
            // Otherwise the message joins the tail of the queue and dispatches right away when the
            // engine is idle.
            val message = enqueue(prompt)
            // dispatchNext dispatches the head, which may be an older message; the new one is then
            // still queued, so its position is not null.
            val dispatched = dispatchNext()
            return if (dispatched == message.id) SendOutcome.Dispatched(message.id) else SendOutcome.Queued(message.id, checkNotNull(queue.positionOf(message.id)))
        }
    }

    override suspend fun resumeQueue() {
        synchronized(dispatchState) {
            // A no-op unless the queue is held and the engine is idle and alive; otherwise the
            // hold stays in place.
            if (!isHeld() || dispatchState.turnInProgress || !isAlive()) return
            queue.setHold(DispatchHold.None)
            dispatchNext()
        }
    }

    override suspend fun removeQueued(id: QueuedMessageId) {
        // Under the lock, so removal cannot race with dispatch taking the same message off the
        // head.
        synchronized(dispatchState) { queue.remove(id) }
    }

    override suspend fun clearQueue() {
        synchronized(dispatchState) { queue.clear() }
    }

    override suspend fun retry(initiator: RetryInitiator) {
        // A claimed retry keeps queued messages from taking the turn slot until the retried prompt
        // has been launched.
        val prompt = synchronized(dispatchState) {
            // synchronized is inline, so the return below leaves retry itself, before the try.
            // retryInFlight is then untouched, matching an unsuccessful claim.
            check(engineJob.isActive) { "The engine is disposed" }
            // Throws IllegalStateException if no turn was ever launched.
            val lastPrompt = dispatchState.lastPrompt ?: error("Nothing to retry: no message has been sent")
            if (!claimRetry()) return
            lastPrompt
        }
        try {
            // Suspends while joining the old turn, so it runs outside the lock; the claimed retry
            // keeps the queue from filling the slot meanwhile.
            takeOverRunningTurn()
            synchronized(dispatchState) {
                check(dispatchState.runningTurn == null) { "A turn is already in progress" }
                // The session may have died, or a stop may have started, while the old turn was
                // being ended.
                if (!sessionAcceptsTurn()) {
                    logger.warn { "Retry dropped after the takeover: the engine cannot start a turn" }
                    return
                }
                // A retry is an explicit resume after a failure hold.
                if (queue.state.value.hold == DispatchHold.AfterFailure) queue.setHold(DispatchHold.None)
                // Only TurnRetried is recorded; the prompt is not added again as a user message.
                recordAndUpdateLiveness(EngineEvent.TurnRetried(initiator))
                launchTurn(prompt)
            }
        } finally {
            // Runs on every exit, including the early return and a failing takeover, so the retry
            // flag is always released and the queue re-checked.
            synchronized(dispatchState) {
                dispatchState.retryInFlight = false
                dispatchNext()
            }
        }
    }

    /** Marks a retry in flight unless something rules it out. Must be called under [dispatchState]. */
    private fun claimRetry(): Boolean {
        // Checks are made in order, and the first that applies names the logged reason.
        val refusal = when {
            !isAlive() -> "the session is not alive"
            dispatchState.cancelInFlight -> "a stop is not confirmed yet"
            dispatchState.retryInFlight -> "a retry is already running"
            dispatchState.agentTurnRunning -> "the agent is running a turn of its own"
            else -> null
        }
        if (refusal != null) {
            logger.warn { "Retry refused for chat ${journal.chatId}: $refusal" }
            return false
        }
        // Set under the same lock hold as the checks, so two concurrent retries cannot both claim.
        dispatchState.retryInFlight = true
        return true
    }

    /**
     * Dispatches the head of the queue when nothing holds it and the engine can take a turn.
     * Returns the id dispatched.
     */
    private fun dispatchNext(): QueuedMessageId? {
        // Returns null when the queue is held, the engine is busy or not alive, or the queue is
        // empty.
        if (isHeld() || !canDispatchNow()) return null
        val next = queue.peekFirst() ?: return null
        dispatch(next)
        return next.id
    }

    /** Adds [prompt] to the queue: at the tail, or at the front when [first]. */
    private fun enqueue(prompt: Prompt, first: Boolean = false): QueuedMessage {
        // Both paths return the stored QueuedMessage, whose id is later used for removal and
        // position lookups.
        return if (first) queue.addFirst(prompt) else queue.add(prompt)
    }

    /** Records the user message and launches its turn. */
    private fun dispatch(message: QueuedMessage) {
        // Callers hold the lock, so this check and the launch below cannot interleave with another
        // dispatch.
        check(dispatchState.runningTurn == null) { "A turn is already in progress" }
        // The message leaves the queue only after it has been recorded.
        recordAndUpdateLiveness(EngineEvent.UserMessageAdded(message.prompt))
        queue.remove(message.id)
        // The turn coroutine is started before this returns.
        launchTurn(message.prompt)
    }

    /**
     * Any hold other than None, whether AfterStop or AfterFailure, stops auto-dispatch.
     */
    private fun isHeld(): Boolean = queue.state.value.hold != DispatchHold.None

    /** Whether the session can take a turn: it is alive and no cancel is in flight. */
    private fun sessionAcceptsTurn(): Boolean =
        isAlive() && !dispatchState.cancelInFlight

    /** Queue auto-dispatch barrier: additionally no retry is in flight and no turn is in progress. */
    private fun canDispatchNow(): Boolean =
        sessionAcceptsTurn() && !dispatchState.retryInFlight && !dispatchState.turnInProgress

    /**
     * Also false during Closing and once dispose has cancelled engineJob.
     */
    private fun isAlive(): Boolean =
        dispatchState.liveness == EngineLiveness.Alive && engineJob.isActive

    private fun launchTurn(prompt: Prompt) {
        // Kept for retry, which relaunches this same prompt.
        dispatchState.lastPrompt = prompt
        // LAZY: the handle is stored before the body runs, so a quick onTurnEnded cannot
        // read a null.
        val turn = engineScope.launch(start = CoroutineStart.LAZY) {
            // Only a non-cancellation throwable sets this; it selects the AfterFailure hold in
            // onTurnEnded.
            var failed = false
            try {
                // Bring model and then mode in line with the user's choices before prompting;
                // a rejected switch fails the turn.
                applyDesiredConfig(SessionConfig.MODEL, dispatchState.desiredModel?.value) { id, detail ->
                    EngineCoreFailures.ModelSwitchRejected(id, detail)
                }
                // Mode is reconciled after model, and a rejected model switch throws before the
                // mode is tried.
                applyDesiredConfig(SessionConfig.MODE, dispatchState.desiredMode?.value) { id, detail ->
                    EngineCoreFailures.ModeSwitchRejected(id, detail)
                }
                // A FailureException from applyDesiredConfig skips the prompt and lands in the
                // Throwable catch as TurnFailed.
                backend.prompt(prompt)
            } catch (cancelled: CancellationException) {
                // Local cancellation, such as in forceEndRunningTurn, is not recorded as a
                // failure; failed stays false.
                throw cancelled
            } catch (t: Throwable) {
                failed = true
                recordAndUpdateLiveness(EngineEvent.TurnFailed(t.toFailure()))
                logger.warn(t) { "Turn failed" }
            } finally {
                // Runs on success, failure and cancellation alike, so the turn slot is always
                // freed.
                onTurnEnded(failed)
            }
        }
        dispatchState.runningTurn = RunningTurn(turn)
        // Starting after storing the handle is what makes the lazy start matter.
        turn.start()
    }

    /**
     * The turn's terminal: clears the running turn, cancels pending host requests after a failure
     * or an interruption, sets the matching hold, and dispatches the next message.
     */
    private fun onTurnEnded(failed: Boolean) {
        // Example: a UserStop interruption cancels pending host requests and sets AfterStop, so
        // dispatchNext does nothing. A RetryTakeover also cancels host requests but sets no hold,
        // leaving the slot for the retry.
        synchronized(dispatchState) {
            val interruption = dispatchState.runningTurn?.interruption
            dispatchState.runningTurn = null
            if (failed || interruption != null) {
                // The completion handlers of the cancelled mediations then answer the backend with
                // a denial or a cancellation.
                hostRequestJob.cancelChildren()
            }
            if (failed) {
                queue.setHold(DispatchHold.AfterFailure)
            } else if (interruption == TurnInterruption.UserStop || interruption == TurnInterruption.Disposal) {
                queue.setHold(DispatchHold.AfterStop)
            }
            dispatchNext()
        }
    }

    /**
     * Records the cancel request and marks it pending on [turn]. Returns whether the backend cancel
     * must now be issued — false when the request could not be recorded.
     */
    private fun markCancelRequested(turn: RunningTurn): Boolean {
        // If the recorder refuses the event, the turn is left unmarked and no backend cancel is
        // sent.
        if (!recordAndUpdateLiveness(EngineEvent.CancelRequested)) return false
        turn.cancelPending = true
        dispatchState.cancelInFlight = true
        return true
    }

    /**
     * Issues the backend cancel, then clears the gate and pumps the queue. The gate is cleared in a
     * finally, so a failing backend call cannot leave it stuck.
     */
    private suspend fun cancelOnBackend() = try {
        // Suspends outside the lock; the cancel gate set by the caller stays up until this returns
        // or throws.
        backend.cancel()
    } finally {
        synchronized(dispatchState) {
            dispatchState.cancelInFlight = false
            // With the gate down, a message left in an unheld queue can dispatch.
            dispatchNext()
        }
    }

    /** Interrupts [turn] for [reason], sending at most one cancel per turn. */
    private suspend fun stopRunningTurn(turn: RunningTurn, reason: TurnInterruption) {
        val needsCancel = synchronized(dispatchState) {
            // Only the turn that is still running, and only once.
            if (dispatchState.runningTurn != turn || turn.cancelPending) return
            // Stored so onTurnEnded can pick the hold: AfterStop for UserStop and Disposal, and
            // none for RetryTakeover.
            turn.interruption = reason
            markCancelRequested(turn)
        }
        // The backend call suspends, so it is made after the lock is released.
        if (needsCancel) cancelOnBackend()
    }

    /**
     * Stops the running turn, gives it [CANCEL_GRACE_MILLIS] to end on its own, then cancels it
     * locally and waits for it.
     */
    private suspend fun forceEndRunningTurn(reason: TurnInterruption) {
        // The turn is read once; if none is running there is nothing to end.
        val turn = synchronized(dispatchState) { dispatchState.runningTurn } ?: return

        stopRunningTurn(turn, reason)
        // Example: a turn that ends 500 ms after the cancel returns here early. One that ignores
        // it is cut off after 2000 ms.
        withTimeoutOrNull(CANCEL_GRACE_MILLIS.milliseconds) {
            turn.job.join()
        }
        // Has no effect if the turn already completed within the grace period.
        turn.job.cancel()
        // Waits until the turn's finally, and so onTurnEnded, has run before the caller continues.
        turn.job.join()
    }

    /** Ends the interrupted turn before a retry reaches its single turn admission. */
    private suspend fun takeOverRunningTurn() {
        // The interruption reason makes onTurnEnded set no hold, so the retried turn can be
        // admitted.
        forceEndRunningTurn(TurnInterruption.RetryTakeover)
    }

    override suspend fun edit(fromSequence: Long, editedPrompt: Prompt): EditOutcome {
        // Only a user message recorded at exactly [fromSequence] can be edited.
        val edited = journal.read(fromSequence).firstOrNull()
            ?.takeIf { it.sequence == fromSequence }
        // A missing entry, or an entry found at a different sequence, gives UnknownSequence.
        if (edited == null || !edited.isUserMessage()) {
            return EditOutcome.Rejected(EditRejectReason.UnknownSequence)
        }
        synchronized(dispatchState) {
            return when {
                // The journal was read outside the lock, so the session and turn state are checked
                // again under it.
                !isAlive() -> EditOutcome.Rejected(EditRejectReason.SessionDead)
                // Any turn, stop or retry still in flight blocks the edit.
                dispatchState.turnInProgress || dispatchState.cancelInFlight || dispatchState.retryInFlight -> EditOutcome.Rejected(EditRejectReason.TurnRunning)
                else -> {
                    // The boundary is recorded under the same lock hold as the check, before the
                    // edited prompt is dispatched.
                    recordAndUpdateLiveness(EngineEvent.ContextBoundary(ContextBoundaryReason.Edit(fromSequence)))
                    // An accepted edit also clears an AfterStop or AfterFailure hold.
                    queue.setHold(DispatchHold.None)
                    // The edited prompt is drafted outside the queue, so it dispatches ahead of
                    // anything queued.
                    dispatch(queue.draft(editedPrompt))
                    EditOutcome.Accepted
                }
            }
        }
    }

    override suspend fun cancel() {
        // The running turn is read under the lock, but stopped outside it, since stopping suspends
        // on the backend cancel.
        synchronized(dispatchState) { dispatchState.runningTurn }?.let {
            stopRunningTurn(it, TurnInterruption.UserStop)
            // Returns from cancel, so the agent-turn path below is skipped.
            return
        }
        // No engine turn is running: stop an agent-initiated turn instead, if there is one.
        stopAgentTurn()
    }

    /** Cancels an agent-initiated turn and holds the queue behind the stop. */
    private suspend fun stopAgentTurn() {
        val needsCancel = synchronized(dispatchState) {
            // Nothing to do if no agent turn runs or a cancel is already in flight.
            if (!dispatchState.agentTurnRunning || dispatchState.cancelInFlight) return
            if (!recordAndUpdateLiveness(EngineEvent.CancelRequested)) return
            dispatchState.cancelInFlight = true
            // Unlike an engine turn's stop, the hold is set here, since no onTurnEnded runs for an
            // agent turn.
            queue.setHold(DispatchHold.AfterStop)
            true
        }
        if (needsCancel) cancelOnBackend()
    }

    override suspend fun cancelBackgroundWork(key: BackgroundWorkKey) {
        // Dropped silently once the session is not alive.
        if (!isAlive()) return
        backend.cancelBackgroundWork(key)
    }

    private fun launchPermissionMediation(event: BackendEvent.PermissionRequested) {
        // Runs on the host-request scope, so a failed or interrupted turn aborts the wait on the
        // host.
        val mediation = hostRequestScope.launch { mediatePermission(event) }

        // A mediation cancelled while the engine lives still owes the backend an answer; it is
        // given on the engine scope.
        mediation.invokeOnCompletion { cause ->
            if (cause is CancellationException && engineJob.isActive) {
                // Launched on the engine scope because the host-request scope's children were just
                // cancelled. After dispose, no answer is sent.
                engineScope.launch { backend.answerPermission(event.requestId, event.request.denyDecision()) }
            }
        }
    }

    private suspend fun mediatePermission(event: BackendEvent.PermissionRequested) {
        // A failing host must still settle the request, so it is denied.
        val decision = try {
            // May suspend indefinitely on the human.
            permissionHost.requestPermission(event.request)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            logger.warn(t) { "Permission host failed for request ${event.requestId}; denying" }
            event.request.denyDecision()
        }
        // Reached with either the host's decision or the fallback denial.
        backend.answerPermission(event.requestId, decision)
    }

    private fun launchElicitationMediation(event: BackendEvent.ElicitationRequested) {
        // A tool-scoped question runs under the host-request job, so it ends with an interrupted or
        // failed turn; a root-level one runs on the engine scope.
        val scope = if (event.request.toolCallId != null) hostRequestScope else engineScope
        val mediation = scope.launch { mediateElicitation(event) }

        mediation.invokeOnCompletion { cause ->
            if (cause is CancellationException && engineJob.isActive) {
                // Mirrors the permission path: a cancelled elicitation is answered as Cancelled
                // while the engine lives.
                engineScope.launch { backend.answerElicitation(event.requestId, ElicitationAnswer.Cancelled) }
            }
        }
    }

    private suspend fun mediateElicitation(event: BackendEvent.ElicitationRequested) {
        // A host that threw must still settle the request, so it is answered as cancelled.
        val answer = try {
            // The request id is passed to the host along with the request.
            elicitationHost.elicit(event.requestId, event.request)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            logger.warn(t) { "Elicitation host failed for request ${event.requestId}; cancelling" }
            ElicitationAnswer.Cancelled
        }
        // Reached with either the host's answer or the fallback Cancelled answer.
        backend.answerElicitation(event.requestId, answer)
    }

    override suspend fun dispose() {
        synchronized(dispatchState) {
            // Only Alive moves to Closing; a SessionDead state stays as it is.
            if (dispatchState.liveness == EngineLiveness.Alive) {
                dispatchState.liveness = EngineLiveness.Closing
            }
        }
        try {
            // Disposal sets the AfterStop hold, and Closing keeps the queue from dispatching
            // again.
            forceEndRunningTurn(TurnInterruption.Disposal)
        } finally {
            // In a finally, so the engine job is cancelled even if ending the turn throws.
            // complete then skips SessionTerminated.
            engineJob.cancel()
        }
    }

    override suspend fun selectModel(modelId: ModelId) {
        // Remembered even when no model config is known yet, so turn-start reconciliation can
        // apply it later.
        dispatchState.desiredModel = modelId
        // With no MODEL config in the cache, nothing is sent to the backend.
        val target = dispatchState.configs[SessionConfig.MODEL]?.key ?: return
        changeConfig(target, modelId.value)
    }

    override suspend fun selectThinkingLevel(levelId: ThinkingLevelId) {
        // Unlike model and mode, the level is not remembered; with no THINKING config known it is
        // dropped.
        val target = dispatchState.configs[SessionConfig.THINKING]?.key ?: return
        changeConfig(target, levelId.value)
    }

    override suspend fun selectMode(modeId: AgentModeId) {
        dispatchState.desiredMode = modeId
        val target = dispatchState.configs[SessionConfig.MODE]?.key ?: return
        changeConfig(target, modeId.value)
    }

    /**
     * Turn-start reconciliation: switches [role] to [desired] when its current value differs.
     * A rejection fails the turn with the failure built by [rejection]; a success updates the
     * cached current value.
     */
    private suspend fun applyDesiredConfig(
        role: SessionConfig,
        desired: String?,
        rejection: (id: String, detail: String) -> Failure,
    ) {
        // Nothing to reconcile without a desired value or a known config for the role.
        desired ?: return
        val state = dispatchState.configs[role] ?: return
        // Example: desired "b" with current "a" goes on to changeConfig; desired "a" returns here.
        if (desired == state.current?.id) return

        val applied = changeConfig(state.key, desired)
        // Thrown out of the turn body, where launchTurn records it as TurnFailed.
        if (applied != null) throw FailureException(rejection(desired, applied.detail))
        val available = state.available.firstOrNull { it.id == desired }
        // The current value becomes the matching available entry, or null when the desired id is
        // not listed. A newer catalog that arrived during the switch is kept as it is.
        synchronized(dispatchState) {
            if (dispatchState.configs[role] == state) {
                dispatchState.configs = dispatchState.configs + (role to state.copy(current = available))
            }
        }
    }

    /**
     * Issues the config change, recording the request first. A failure is recorded and returned
     * rather than thrown; null means the backend accepted the change.
     */
    private suspend fun changeConfig(key: String, value: String): Failure? {
        // The request is recorded before the backend call, so a failure record always follows its
        // request.
        recordAndUpdateLiveness(EngineEvent.ConfigChangeRequested(key, value))
        try {
            backend.changeConfig(key, value)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (t: Throwable) {
            logger.warn(t) { "Changing session setting $key failed" }
            val failure = t.toFailure()
            recordAndUpdateLiveness(EngineEvent.ConfigChangeFailed(key, value, failure))
            return failure
        }
        // Null signals success to applyDesiredConfig; the select methods ignore the result.
        return null
    }

    private fun logModelCatalog(source: String, configs: Map<SessionConfig, ConfigState>) {
        // With no MODEL config, orEmpty logs an empty id and an empty list.
        val model = configs[SessionConfig.MODEL]
        logger.info {
            "ACP model catalog updated: source=$source, chatId=${journal.chatId}, currentModelId=${model?.current?.id.orEmpty()}, models=${model?.available?.map { it.id }.orEmpty()}"
        }
    }

    /**
     * Constants shared by the stop path and the config-update logging.
     */
    private companion object {
        /** How long a stopped turn may take to end on its own before it is cancelled locally. */
        const val CANCEL_GRACE_MILLIS = 2000L

        /** The source logged for a config update that names none. */
        const val UNKNOWN_CONFIG_UPDATE_SOURCE = "unknown"

        /**
         * The logger name comes from the enclosing class.
         */
        val logger = KotlinLogging.logger { }
    }
}
