/*
 * Adapts one Agent Client Protocol session to the engine's BackendSession: requests go out through
 * the AcpAsyncClient and results come back as BackendEvents through a shared outlet.
 * Agent-initiated permission and elicitation requests are parked as deferreds in maps keyed by
 * generated ids; the engine's answer, a cancel or a close completes them. A single closed flag and
 * a supervisor job tie the lifecycle together: once closed, requests are refused, launched work
 * and pending waits are cancelled, and the close callback runs exactly once.
 */
package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.plugin.backend.acp.compat.sendExtRequest
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.acp.compat.AsyncTaskStopRequest
import com.welterex.neo.plugin.backend.acp.compat.AsyncTaskStopResponse
import com.welterex.neo.plugin.backend.acp.config.toSessionConfigs
import com.welterex.neo.plugin.backend.acp.elicitation.toElicitationResponse
import com.welterex.neo.plugin.backend.acp.nativeconfig.NativeConfigClient
import com.welterex.neo.plugin.backend.acp.prompt.toContentBlocks
import com.welterex.neo.plugin.backend.acp.workflow.WorkflowControlClient
import com.welterex.neo.plugin.backend.facade.NativeConfigPort
import com.welterex.neo.plugin.backend.facade.TurnTokensMetaPort
import com.welterex.neo.plugin.backend.facade.WorkflowStopPort
import com.welterex.neo.plugin.backend.registry.BackendCapabilities
import com.welterex.neo.plugin.engine.api.backend.BackendEventOutlet
import com.welterex.neo.plugin.engine.api.backend.BackendEventSink
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.plugin.engine.api.host.ElicitationAnswer
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.BackendSessionId
import com.welterex.neo.plugin.engine.api.model.BackgroundWorkKey
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigResult
import com.agentclientprotocol.sdk.client.AcpAsyncClient
import com.agentclientprotocol.sdk.json.TypeRef
import com.agentclientprotocol.sdk.spec.AcpSchema
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.collect
import mu.KotlinLogging
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * One live ACP session ([BackendSession] adapter).
 *
 * Prompt, cancel, permission and elicitation resolution, session config, native config, close.
 */
public class AcpBackendSession internal constructor(
    private val client: AcpAsyncClient,
    override val sessionId: BackendSessionId,
    parentContext: CoroutineContext,
    private val requestTimeout: Duration,
    internal val capabilities: BackendCapabilities = BackendCapabilities.none,
    workflowStop: WorkflowStopPort? = null,
    private val turnTokensMeta: TurnTokensMetaPort? = null,
    nativeConfig: NativeConfigPort? = null,
    private val onClosed: (AcpBackendSession) -> Unit,
) : BackendSession {
    /**
     * Native config requests are delegated here, with the same client and timeout as the other
     * requests.
     */
    private val nativeConfigClient: NativeConfigClient = NativeConfigClient(client, requestTimeout, nativeConfig)
    /**
     * Flipped once by closeInternal; checkAlive and cancel read it to refuse or skip network calls
     * after close.
     */
    private val closed = AtomicBoolean(false)
    /**
     * A supervisor child of the parent's Job, so one failing launched block does not cancel its
     * siblings; cancelling it cancels session work and every pending deferred created with it as
     * parent.
     */
    private val scopeJob = SupervisorJob(parentContext[Job])
    private val sessionScope = CoroutineScope(parentContext + scopeJob)
    /**
     * Holds only unanswered permission requests; an entry leaves through answerPermission, cancel
     * or the handler's finally block, whichever comes first.
     */
    private val permissionResponses = ConcurrentHashMap<String, CompletableDeferred<PermissionDecision>>()
    /**
     * Unanswered elicitations; the turn-scoped flag lets cancel evict only those tied to a tool
     * call.
     */
    private val elicitationResponses = ConcurrentHashMap<String, PendingElicitation>()
    /**
     * All events from this session pass through this outlet; closeInternal completes it.
     */
    private val outlet = BackendEventOutlet()
    private val workflowControl = WorkflowControlClient(client, requestTimeout, workflowStop)

    public override suspend fun manageNativeConfig(request: NativeConfigRequest): NativeConfigResult {
        checkAlive(AcpOperation.NativeConfig)
        return nativeConfigClient.request(sessionId.value, request)
    }

    public override fun attach(sink: BackendEventSink) {
        outlet.attach(sink)
    }

    /**
     * Prompt turn: sends the prompt and emits [BackendEvent.TurnFinished] with the stop reason.
     * On a [FailureException] the turn is abandoned and the failure rethrown.
     */
    public override suspend fun prompt(prompt: Prompt) {
        // Checked before any encoding, so a closed session fails without contacting the agent.
        checkAlive(AcpOperation.Prompt)
        // The capabilities decide which content blocks the prompt may be encoded into.
        val blocks = prompt.toContentBlocks(capabilities)
        val response =
                try {
                    client
                            .prompt(AcpSchema.PromptRequest(sessionId.value, blocks))
                            .awaitAcpResponse(AcpOperation.Prompt, requestTimeout)
                } catch (timeout: FailureException) {
                    // Only FailureException, such as a timeout, triggers the cancel attempt; any
                    // other error propagates without a cancel being sent.
                    abandonTurn(timeout)
                    throw timeout
                }
        // The token usage is null when no TurnTokensMetaPort was supplied.
        emit(
                BackendEvent.TurnFinished(
                        response.stopReason.toEngine(),
                        turnTokensMeta?.turnTokens(response.meta),
                ),
        )
    }

    /** Prompt timed out: cancel agent-side processing via [cancel]; a secondary failure is added as suppressed to [timeout]. */
    private suspend fun abandonTurn(timeout: FailureException) {
        try {
            cancel()
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than recorded, so the caller's
            // cancellation is not swallowed.
            throw e
        } catch (error: Throwable) {
            // The timeout stays the primary error, so the caller still sees why the turn was
            // abandoned.
            timeout.addSuppressed(error)
            logger.warn("Cancelling the timed-out turn of session $sessionId failed", error)
        }
    }

    /** Best-effort `session/cancel`; pending permissions and turn-scoped elicitations are answered as cancelled. */
    public override suspend fun cancel() {
        // remove returns null when answerPermission got there first, so each deferred is completed
        // exactly once.
        permissionResponses.keys.forEach { requestId ->
            permissionResponses.remove(requestId)?.also {
                logger.info { "ACP permission request $requestId cancelled: the turn was stopped" }
                it.complete(PermissionDecision.Cancelled)
            }
        }
        // filterValues copies the matching entries first, so removing from the live map while
        // iterating is not an issue.
        elicitationResponses
                .filterValues { it.turnScoped }
                .keys
                .forEach { requestId ->
                    elicitationResponses.remove(requestId)?.also {
                        logger.info { "ACP elicitation $requestId cancelled: the turn was stopped" }
                        it.reply.complete(ElicitationAnswer.Cancelled)
                    }
                }
        // Pending requests are released even on a closed session; only the network call is
        // skipped.
        if (closed.get()) {
            logger.warn("Skipping cancel for session ${sessionId.value}: it is closed")
            return
        }
        // Drain the reply stream.
        client.cancel(AcpSchema.CancelNotification(sessionId.value))
                .collect {}
    }

    /** Stop one background unit against the caller's own ACP session (per-case dispatch). */
    public override suspend fun cancelBackgroundWork(key: BackgroundWorkKey) {
        // Unlike the other cases, the Subagent branch does not call checkAlive before sending its
        // cancel notification.
        when (key) {
            // Cancel the sub-task's dedicated ACP session directly; nothing to do when
            // the peer exposes no sub-task session (ToolCall case).
            is BackgroundWorkKey.Subagent ->
                when (val run = key.key) {
                    is SubagentRunKey.Session ->
                            client
                                    .cancel(AcpSchema.CancelNotification(run.value))
                                    .collect {}
                    is SubagentRunKey.ToolCall -> Unit
                }
            // Ask the main agent through the async-task stop ext request.
            is BackgroundWorkKey.AsyncTask -> stopAsyncTask(key.taskId)
            // Workflow cancellation through the workflow control client.
            is BackgroundWorkKey.Workflow -> stopWorkflow(key)
        }
    }

    /** Stop a workflow through [WorkflowControlClient]. */
    private suspend fun stopWorkflow(key: BackgroundWorkKey.Workflow) {
        checkAlive(AcpOperation.StopWorkflow)
        workflowControl.stop(sessionId.value, key.key.value)
    }

    /**
     * Ask the main agent to stop an async task via an `_session/async_task/stop` ext request.
     * A task that already ended is logged and accepted, not thrown.
     */
    private suspend fun stopAsyncTask(taskId: String) {
        checkAlive(AcpOperation.StopAsyncTask)
        val response =
            client
                .sendExtRequest(
                    "_session/async_task/stop",
                    AsyncTaskStopRequest(sessionId.value, taskId),
                    object : TypeRef<AsyncTaskStopResponse>() {},
                ).awaitAcpResponse(AcpOperation.StopAsyncTask, requestTimeout)
        // A missing flag (null) is treated the same as false, so neither case throws.
        if (response.stopped != true) {
            // The task had already ended; nothing left to stop.
            logger.info { "ACP async task $taskId was not stopped: it already ended" }
        }
    }

    /** Sets one config option; the returned options are emitted as [BackendEvent.SessionConfigUpdated]. */
    public override suspend fun changeConfig(key: String, value: String) {
        checkAlive(AcpOperation.SetConfigOption)
        val response =
                client
                        .setSessionConfigOption(
                                AcpSchema.SetSessionConfigOptionRequest.select(
                                        sessionId.value,
                                        key,
                                        value,
                                ),
                        )
                        .awaitAcpResponse(AcpOperation.SetConfigOption, requestTimeout)
        // The label names the response this update came from.
        emit(
                BackendEvent.SessionConfigUpdated(
                        toSessionConfigs(response.configOptions()),
                        "set_config_option_response",
                ),
        )
    }

    /** A request attempted after close fails with [IllegalStateException]. */
    private fun checkAlive(operation: AcpOperation) {
        // check throws IllegalStateException carrying the operation label, so the message names
        // the request that was not sent.
        check(!closed.get()) {
            "Session ${sessionId.value} is closed; the agent was not sent ${operation.label}"
        }
    }

    /** Forwards the event to the outlet. */
    internal fun emit(event: BackendEvent) {
        outlet.emit(event)
    }

    /** Runs work under the session scope; cancelled on close. */
    internal fun launchInSession(block: suspend CoroutineScope.() -> Unit) {
        // After closeInternal cancels scopeJob the scope is inactive, so late work is logged and
        // dropped instead of being launched.
        if (!sessionScope.isActive) {
            logger.warn("Skipping work for session ${sessionId.value}: its scope is no longer active")
            return
        }
        // The block inherits the parent context plus scopeJob, so closing the session cancels it.
        sessionScope.launch(block = block)
    }

    /**
     * Completes the pending permission request with [decision].
     * Request ids have the form `sessionId:nanoTime`.
     */
    public override suspend fun answerPermission(requestId: String, decision: PermissionDecision) {
        // An unknown or already-answered id finds no entry and does nothing.
        permissionResponses.remove(requestId)?.complete(decision)
    }

    /**
     * `session/permission`: emit [BackendEvent.PermissionRequested] and suspend until
     * [answerPermission] answers it. If the handler is cancelled, answers as cancelled.
     */
    internal suspend fun handlePermissionRequest(
            request: AcpSchema.RequestPermissionRequest,
    ): AcpSchema.RequestPermissionResponse {
        // Example id: session "abc" yields "abc:" followed by the nanoTime value; answerPermission
        // must use this exact string.
        val requestId = "${sessionId.value}:${System.nanoTime()}"
        // Because scopeJob is the parent, closing the session cancels this deferred, await throws,
        // and the catch below replies Cancelled.
        val deferred = CompletableDeferred<PermissionDecision>(scopeJob)
        // Registered before the event is emitted, so an answer that arrives during emit already
        // finds the entry.
        permissionResponses[requestId] = deferred
        logger.info {
            "ACP permission request $requestId: " +
                    "toolCallId=${request.toolCall.toolCallId}, " +
                    "kind=${request.toolCall.kind?.toString() ?: "unspecified"}, " +
                    "options=${request.options.map { "${it.optionId}:${it.kind}" }}"
        }
        return try {
            emit(BackendEvent.PermissionRequested(requestId, request.toEngine()))
            // The engine's decision is converted back to the protocol response type here.
            deferred.await().toAcp()
        } catch (e: CancellationException) {
            // Handler cancelled: answer as cancelled.
            logger.warn { "ACP permission request $requestId left unanswered: its handler was cancelled" }
            PermissionDecision.Cancelled.toAcp()
        } finally {
            // Runs on every path, so a timed-out or cancelled wait never leaves a stale entry
            // behind.
            permissionResponses.remove(requestId)
        }
    }

    /** Completes the pending elicitation with [answer]. */
    public override suspend fun answerElicitation(requestId: String, answer: ElicitationAnswer) {
        // Like answerPermission, this is a no-op for unknown or already-resolved ids.
        elicitationResponses.remove(requestId)?.reply?.complete(answer)
    }

    /** Pending elicitation: keeps turn scope for [cancel] eviction. */
    private class PendingElicitation(
        val reply: CompletableDeferred<ElicitationAnswer>,
        val turnScoped: Boolean,
    )

    /**
     * `session/elicitation`: emit [BackendEvent.ElicitationRequested] and suspend on
     * [answerElicitation]; if cancelled, answers with [ElicitationAnswer.Cancelled].
     * The answer is projected with [toElicitationResponse].
     */
    internal suspend fun handleSessionElicitation(
            request: ElicitationRequest,
    ): AcpSchema.CreateElicitationResponse {
        /**
         * The "elicitation" infix keeps these ids distinct from permission ids of the same
         * session.
         */
        val requestId = "${sessionId.value}:elicitation:${System.nanoTime()}"
        val deferred = CompletableDeferred<ElicitationAnswer>(scopeJob)
        /**
         * Only elicitations carrying a tool call id count as turn-scoped; the others survive
         * cancel and end only through an answer or close.
         */
        elicitationResponses[requestId] =
                PendingElicitation(reply = deferred, turnScoped = request.toolCallId != null)
        val answer =
                try {
                    emit(BackendEvent.ElicitationRequested(requestId, request))
                    deferred.await()
                } catch (e: CancellationException) {
                    // Handler cancelled: answer as cancelled so the agent is not left waiting.
                    logger.warn { "ACP elicitation $requestId left unanswered: its handler was cancelled" }
                    ElicitationAnswer.Cancelled
                } finally {
                    // Runs on every path, so a cancelled or timed-out wait leaves no stale entry
                    // behind.
                    elicitationResponses.remove(requestId)
                }
        /**
         * The original request is passed along so the answer can be shaped to match it.
         */
        return answer.toElicitationResponse(request)
    }

    /** Closes the session. */
    public override suspend fun close() {
        closeInternal()
    }

    internal fun closeInternal() {
        // compareAndSet lets only the first caller through, so concurrent or repeated closes run
        // the teardown once.
        if (closed.compareAndSet(false, true)) {
            // Cancelling first ends launched work and pending waits before the outlet stops
            // accepting events.
            scopeJob.cancel()
            outlet.complete()
            // Runs last, after the session's own teardown, and only for the call that performed
            // the close.
            onClosed(this)
        }
    }

    private companion object {
        val logger = KotlinLogging.logger {}
    }
}
