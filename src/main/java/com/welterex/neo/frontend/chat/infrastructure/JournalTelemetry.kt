/*
 * Relays an engine journal's update stream to a telemetry recorder. A per-chat mapper turns each
 * stored entry into zero or more calls, and each call is unpacked into the recorder's own record
 * arguments. The remaining helpers derive the outcome that goes with a call. Tool statuses and
 * stop reasons become outcomes, or null when nothing final is known yet. Failures become Failed
 * outcomes with their category and detail. measuredSince stamps elapsed time into whichever field
 * each outcome variant uses for it.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureCategory
import com.welterex.neo.frontend.chat.presentation.action.mentionKind
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.StopReason
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.TelemetryRecorder

import kotlin.time.Duration
import kotlin.time.TimeMark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Relay [this] journal's updates onto [recorder]: each stored event is mapped for [chat] and
 * every resulting call is recorded. Collection runs in [scope].
 */
fun EngineJournal.recordInto(
    recorder: TelemetryRecorder,
    scope: CoroutineScope,
    chat: ChatCorrelation,
): JournalRecording {
    // One mapper is created per recording and shared by the collecting coroutine and the returned
    // JournalRecording, so any state it keeps across entries lasts for the whole recording.
    val mapper = JournalTelemetryMapper(chat)
    // launch returns at once, so recordInto does not wait for collection. The job runs until the
    // flow ends or the job is cancelled, and its only handle is inside the returned
    // JournalRecording.
    val job = scope.launch {
        // Entries are handled one at a time in emission order. An entry for which the mapper
        // returns an empty list records nothing.
        updates().collect { stored ->
            mapper.map(stored).forEach(recorder::record)
        }
    }
    return JournalRecording(job, mapper, recorder)
}

internal fun TelemetryRecorder.record(call: JournalTelemetryCall) {
    // The call's fields are passed positionally except outcome, which is passed by name. A null
    // outcome reaches the recorder as null.
    record(call.name, call.kind, call.correlation, call.subject, outcome = call.outcome)
}

/**
 * Complete [this] outcome with the measured elapsed time since [started]; a null [started]
 * passes it through unchanged.
 */
fun EventOutcome.measuredSince(started: TimeMark?): EventOutcome {
    // Without a start mark there is nothing to measure, so the receiver is returned unchanged and
    // keeps whatever duration it already had.
    if (started == null) return this
    // The elapsed time goes into the variant's duration. For example, an Interrupted outcome whose
    // mark started 3 s ago gets a duration of about 3 s.
    return withDuration(started.elapsedNow())
}

// Exhaustive `when` without an else: a new outcome variant is a compile error here.
private fun EventOutcome.withDuration(measured: Duration): EventOutcome = when (this) {
    is EventOutcome.Succeeded -> copy(duration = measured)
    is EventOutcome.Cancelled -> copy(duration = measured)
    is EventOutcome.Interrupted -> copy(duration = measured)
    is EventOutcome.Failed -> copy(duration = measured)
}

/** The reported classification of [this] mention. */
internal fun MessageMention.attachmentKind(): String = mentionKind().reported

// Whether [this] event ends a session-load replay; backend events are unwrapped recursively.
internal fun EngineEvent.endsReplay(): Boolean = when (this) {
    is EngineEvent.SessionLoadStarted -> false
    is EngineEvent.FromBackend -> event.endsReplay()
    is EngineEvent.UserMessageAdded -> true
    is EngineEvent.ContextBoundary -> false
    is EngineEvent.TurnRetried -> true
    is EngineEvent.CancelRequested -> true
    is EngineEvent.TurnFailed -> true
    is EngineEvent.SessionTerminated -> true
    is EngineEvent.SessionConfigUpdated -> false
    is EngineEvent.ConfigChangeRequested -> false
    is EngineEvent.ConfigChangeFailed -> false
}

private fun BackendEvent.endsReplay(): Boolean = when (this) {
    is BackendEvent.SessionReady -> true
    is BackendEvent.SessionFailed -> true
    is BackendEvent.InSubagentSession -> event.endsReplay()
    is BackendEvent.SlashCommandsUpdated -> false
    is BackendEvent.SessionConfigUpdated -> false
    is BackendEvent.SessionInfoUpdate -> false
    is BackendEvent.AgentTurnStarted -> false
    is BackendEvent.AgentTurnEnded -> false
    is BackendEvent.UsageUpdated -> false
    is BackendEvent.NativeConfigChanged -> false
    is BackendEvent.SubagentSpawned -> false
    is BackendEvent.SubagentStateChanged -> false
    is BackendEvent.AsyncTaskSpawned -> false
    is BackendEvent.AsyncTaskProgress -> false
    is BackendEvent.AsyncTaskStateChanged -> false
    is BackendEvent.PermissionRequested -> false
    is BackendEvent.ElicitationRequested -> false
    is BackendEvent.ToolCallStarted -> false
    is BackendEvent.ToolCallUpdated -> false
    is BackendEvent.TurnFinished -> false
    is BackendEvent.UserMessageChunk -> false
    is BackendEvent.AssistantMessageChunk -> false
    is BackendEvent.AssistantThoughtChunk -> false
}

/** The outcome a terminal [this] status reports; null while pending or in progress. */
internal fun ToolCallStatus.terminalOutcome(): EventOutcome? = when (this) {
    ToolCallStatus.COMPLETED -> EventOutcome.Succeeded()
    // COMPLETED and FAILED are the only terminal states. The status carries no reason, so a
    // failure always gets the TOOL category and a fixed generic detail.
    ToolCallStatus.FAILED -> EventOutcome.Failed(
        category = FailureCategory.TOOL,
        detail = "The tool call reported a failure",
    )
    // Null means no outcome exists yet, not that the call succeeded.
    ToolCallStatus.PENDING, ToolCallStatus.IN_PROGRESS -> null
}

/**
 * Explicit mapping — a new [StopReason] variant must be placed here; null for the cancelled
 * outcome.
 */
internal fun StopReason.outcome(): EventOutcome? = when (this) {
    // Every stop other than CANCELLED counts as success, including MAX_TOKENS, REFUSAL and
    // UNKNOWN, so these produce no failure outcome.
    StopReason.END_TURN -> EventOutcome.Succeeded()
    StopReason.MAX_TOKENS -> EventOutcome.Succeeded()
    StopReason.MAX_TURN_REQUESTS -> EventOutcome.Succeeded()
    StopReason.REFUSAL -> EventOutcome.Succeeded()
    StopReason.UNKNOWN -> EventOutcome.Succeeded()
    // CANCELLED yields null rather than a Cancelled outcome, leaving callers to decide what a
    // cancelled turn reports.
    StopReason.CANCELLED -> null
}

/** Closed outcome projection: the failure's category plus its detail, carried as-is. */
internal fun Failure.asOutcome() = EventOutcome.Failed(category = category, detail = detail)
