/*
 * Runs agent install and update operations one at a time and reports their progress and outcome
 * through a single status flow. start launches the work in the given scope, sets the status to
 * Running and returns a deferred that settle completes once the job ends. While the work runs, run
 * has a sibling coroutine copy progress text into the Running status. cancel switches the status
 * to Cancelling and cancels the job, and settle then reports Cancelled whatever outcome was
 * recorded. Every status change happens under lock, and settle ignores any operation that is no
 * longer the active one.
 */
package com.welterex.neo.agent.maintenance.core.operation

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateOutcome
import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.agent.maintenance.operation.OperationId
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureCategory
import com.welterex.neo.failure.FailureException

import java.util.concurrent.CancellationException

import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

class ManagedAgentOperationManager(private val scope: CoroutineScope) {
    private val current = MutableStateFlow<AgentOperationStatus>(AgentOperationStatus.Idle)
    private val lock = Any()
    /**
     * Incremented under lock for each started operation, so the first id is 1 and ids never repeat
     * within one manager.
     */
    private var lastId = 0L
    private var active: ActiveOperation? = null
    val status: StateFlow<AgentOperationStatus> = current.asStateFlow()

    fun install(
        progress: Flow<String?>,
        work: suspend () -> AgentInstallation.Installed,
    ): Deferred<AgentOperationStatus.Operation>? = start(
        AgentOperationKind.INSTALL,
        progress,
        work,
    ) { id, installed -> AgentOperationStatus.Installed(id, installed) }

    fun installIfLast(
        previous: AgentOperationStatus.Operation,
        progress: Flow<String?>,
        work: suspend () -> AgentInstallation.Installed,
    ): Deferred<AgentOperationStatus.Operation>? = synchronized(lock) {
        // The check and the start share one lock hold, since synchronized is reentrant, so no
        // other operation can slip in between. The comparison uses equals, not identity.
        if (current.value != previous) null else install(progress, work)
    }

    fun update(
        progress: Flow<String?>,
        work: suspend () -> AgentUpdateOutcome,
    ): Deferred<AgentOperationStatus.Operation>? = start(
        AgentOperationKind.UPDATE,
        progress,
        work,
    ) { id, outcome -> AgentOperationStatus.Updated(id, outcome) }

    fun cancel() {
        synchronized(lock) {
            val operation = active ?: return
            // Does nothing when nothing is running, when the status is already Cancelling, or when
            // the operation has settled.
            val running = current.value as? AgentOperationStatus.Running ?: return
            current.value = AgentOperationStatus.Cancelling(running.id, running.kind)
            operation.job?.cancel()
        }
    }

    private fun <T : Any> start(
        kind: AgentOperationKind,
        progress: Flow<String?>,
        work: suspend () -> T,
        succeeded: (OperationId, T) -> AgentOperationStatus.Operation,
    ): Deferred<AgentOperationStatus.Operation>? = synchronized(lock) {
        // Callers get null rather than a deferred when the scope is no longer active or another
        // operation is still running or cancelling.
        if (
            !scope.isActive ||
            current.value is AgentOperationStatus.Running ||
            current.value is AgentOperationStatus.Cancelling
        ) return null
        lastId += 1
        val operation = ActiveOperation(OperationId(lastId), kind)
        // The job starts lazily so that job, active and the completion handler are all set before
        // the body runs. A job that finished first would reach settle while active was still
        // unset, and its completion would never be completed.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            // Stays null if the job is cancelled before run returns, and settle then falls back to
            // Cancelled.
            operation.outcome = run(operation, progress, work, succeeded)
        }
        operation.job = job
        active = operation
        current.value = AgentOperationStatus.Running(operation.id, kind)
        logger.info { "Agent operation ${operation.id} $kind started" }
        job.invokeOnCompletion { settle(operation) }
        job.start()
        operation.completion
    }

    private suspend fun <T> run(
        operation: ActiveOperation,
        progress: Flow<String?>,
        work: suspend () -> T,
        succeeded: (OperationId, T) -> AgentOperationStatus.Operation,
    ): AgentOperationStatus.Operation = try {
        coroutineScope {
            val watcher = launch { progress.collect { publishProgress(operation, it) } }
            try {
                succeeded(operation.id, work())
            } finally {
                // The progress flow may never end. Cancelling the watcher lets coroutineScope
                // return as soon as the work is done.
                watcher.cancel()
            }
        }
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation ends the job instead of being turned into a
        // Failed status.
        throw cancellation
    } catch (failure: FailureException) {
        failed(operation, failure.failure)
    } catch (error: Exception) {
        // When the exception has no message, its class's simple name becomes the failure text.
        failed(operation, Failure.Unknown(error.message ?: error::class.java.simpleName))
    }

    private fun publishProgress(operation: ActiveOperation, text: String?) {
        synchronized(lock) {
            val running = current.value as? AgentOperationStatus.Running ?: return
            // Progress arriving after a cancel request is dropped, because the status is then
            // Cancelling and the cast fails.
            if (active == operation) current.value = running.copy(progress = text)
        }
    }

    private fun settle(operation: ActiveOperation) {
        synchronized(lock) {
            if (active != operation) return
            val cancelled = AgentOperationStatus.Cancelled(operation.id, operation.kind)
            // A pending cancellation overrides whatever outcome the job recorded.
            val terminal = when (current.value) {
                is AgentOperationStatus.Cancelling -> cancelled
                else -> operation.outcome ?: cancelled
            }
            active = null
            current.value = terminal
            logger.info {
                "Agent operation ${operation.id} ${operation.kind} ended in " +
                    "${operation.started.elapsedNow()}: ${terminal::class.java.simpleName}"
            }
            // Completed under lock after the status is set, so anyone awaiting the deferred gets
            // the same terminal value that status shows.
            operation.completion.complete(terminal)
        }
    }

    private fun failed(operation: ActiveOperation, failure: Failure): AgentOperationStatus.Operation =
        if (failure.category == FailureCategory.CANCELLED) {
            AgentOperationStatus.Cancelled(operation.id, operation.kind)
        } else {
            AgentOperationStatus.Failed(operation.id, operation.kind, failure)
        }

    private class ActiveOperation(
        val id: OperationId,
        val kind: AgentOperationKind,
    ) {
        val completion = CompletableDeferred<AgentOperationStatus.Operation>()
        val started: TimeMark = TimeSource.Monotonic.markNow()
        /**
         * Volatile because the job and the outcome are written on one thread and read from cancel,
         * settle or the job's own coroutine.
         */
        @Volatile var job: Job? = null
        @Volatile var outcome: AgentOperationStatus.Operation? = null
    }
}
