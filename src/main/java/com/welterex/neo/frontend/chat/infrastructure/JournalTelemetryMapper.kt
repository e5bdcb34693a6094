/*
 * Converts each stored journal event of one chat into zero or more telemetry calls, pairing starts
 * with completions of turns, chat loads and tool calls so that completions carry the start's
 * identifier and a duration. Every entry point, `map` for journal appends and `interrupt` for
 * outside stops, runs under the same lock, and the helpers beneath them read and update the shared
 * span fields. Identifiers are derived from the journal sequence at which a span opened. Events
 * arriving between a load start and the event that ends replay are dropped entirely and do not
 * change any span state.
 */
package com.welterex.neo.frontend.chat.infrastructure

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.RetryInitiator
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import com.welterex.neo.telemetry.EventOutcome
import com.welterex.neo.telemetry.InterruptionReason
import com.welterex.neo.telemetry.OccurrenceKind
import com.welterex.neo.telemetry.TelemetryEventName
import com.welterex.neo.telemetry.TelemetryValue

import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Turns raw journal appends into telemetry facts for one chat instance.
 *
 * The mapper keeps the small amount of chronology that cannot be read from a
 * standalone event: when a turn, load or tool call started, and which call
 * identifiers were already closed. All access goes through an internal lock.
 */
internal class JournalTelemetryMapper(
    private val chat: ChatCorrelation,
    private val elapsed: () -> TimeMark = { TimeSource.Monotonic.markNow() },
) {
    // Remembers the turn identifier current when the call started, so its completion reports that
    // turn even if another turn is open by then.
    private class OpenToolCall(val agentTurnId: String?, val startedAt: TimeMark)

    private val state = Any()
    // Insertion order is kept, so interrupted calls are reported in the order they started.
    private val openToolCalls = LinkedHashMap<String, OpenToolCall>()
    // Grows with every completed id and only loses an id when that id starts again.
    private val completedToolCalls = LinkedHashSet<String>()
    // Null when no turn is open; it is cleared on completion, whereas lastTurnOpenedAt survives so
    // a later retry can still name the turn it repeats.
    private var turnOpenedAt: Long? = null
    private var lastTurnOpenedAt: Long? = null
    private var turnStarted: TimeMark? = null
    private var loadOpenedAt: Long? = null
    private var loadStarted: TimeMark? = null
    // True between a SessionLoadStarted and the next event that ends replay.
    private var replaying = false

    fun map(stored: StoredEngineEvent): List<JournalTelemetryCall> = synchronized(state) {
        // A replay is entered by SessionLoadStarted; events seen while it lasts
        // are not reported until an event ends it.
        val beginsReplay = stored.event is EngineEvent.SessionLoadStarted
        // The events that begin and end a replay are themselves always recorded, so the load start
        // and any completion they produce are still reported.
        val endsReplay = stored.event.endsReplay()
        val replayed = replaying && !beginsReplay && !endsReplay
        replaying = when {
            beginsReplay -> true
            endsReplay -> false
            else -> replaying
        }
        // A replayed event skips `record`, so it neither emits calls nor opens or closes any span.
        if (replayed) emptyList() else stored.event.record(stored.sequence)
    }

    // Closes every open span with the same interruption reason and returns turn, tool and load
    // completions in that order.
    fun interrupt(reason: InterruptionReason): List<JournalTelemetryCall> = synchronized(state) {
        val outcome = EventOutcome.Interrupted(reason)
        val completedTurn = completeTurn(
            outcome = outcome,
            kind = OccurrenceKind.SYSTEM_FACT,
            toolCallReason = reason,
        )
        // Without an open turn, tool calls that are still open are closed directly.
        val completedTools = if (completedTurn.isEmpty()) interruptOpenToolCalls(reason) else emptyList()
        // A load is closed independently of the turn, so an interruption during both yields both
        // completions.
        completedTurn + completedTools + listOfNotNull(completeLoad(outcome))
    }

    private fun EngineEvent.record(sequence: Long): List<JournalTelemetryCall> = when (this) {
        is EngineEvent.UserMessageAdded -> listOf(openTurn(sequence, prompt))
        is EngineEvent.TurnRetried -> listOf(retryTurn(sequence, initiator))
        is EngineEvent.CancelRequested -> completeTurn(EventOutcome.Cancelled(), OccurrenceKind.USER_ACTION)
        is EngineEvent.TurnFailed -> completeTurn(failure.asOutcome(), OccurrenceKind.SYSTEM_FACT)
        is EngineEvent.FromBackend -> event.map()
        is EngineEvent.ContextBoundary -> emptyList()
        is EngineEvent.SessionConfigUpdated -> emptyList()
        is EngineEvent.ConfigChangeRequested -> emptyList()
        is EngineEvent.ConfigChangeFailed -> emptyList()
        is EngineEvent.SessionLoadStarted -> listOf(openLoad(sequence))
        is EngineEvent.SessionTerminated -> emptyList()
    }

    // InSubagentSession maps its inner event with this same function, so subagent tool calls and
    // turn endings change the same open spans as the main session.
    private fun BackendEvent.map(): List<JournalTelemetryCall> = when (this) {
        is BackendEvent.ToolCallStarted -> startToolCall(this)
        is BackendEvent.ToolCallUpdated -> listOfNotNull(status?.terminalOutcome()?.let { outcome ->
            completeToolCall(toolCallId.value, outcome)
        })
        is BackendEvent.TurnFinished -> stopReason.outcome()
            ?.let { completeTurn(it, OccurrenceKind.SYSTEM_FACT) }
            .orEmpty()
        is BackendEvent.SessionFailed -> sessionFailed(failure)
        is BackendEvent.SessionReady -> listOfNotNull(completeLoad(EventOutcome.Succeeded()))
        is BackendEvent.InSubagentSession -> event.map()
        // These events do not start or complete any of the turn/load/tool spans above.
        is BackendEvent.SubagentSpawned -> emptyList()
        is BackendEvent.SubagentStateChanged -> emptyList()
        is BackendEvent.AsyncTaskSpawned -> emptyList()
        is BackendEvent.AsyncTaskProgress -> emptyList()
        is BackendEvent.AsyncTaskStateChanged -> emptyList()
        is BackendEvent.SlashCommandsUpdated -> emptyList()
        is BackendEvent.SessionConfigUpdated -> emptyList()
        is BackendEvent.SessionInfoUpdate -> emptyList()
        is BackendEvent.AgentTurnStarted -> emptyList()
        is BackendEvent.AgentTurnEnded -> emptyList()
        is BackendEvent.UsageUpdated -> emptyList()
        is BackendEvent.NativeConfigChanged -> emptyList()
        is BackendEvent.PermissionRequested -> emptyList()
        is BackendEvent.ElicitationRequested -> emptyList()
        is BackendEvent.UserMessageChunk -> emptyList()
        is BackendEvent.AssistantMessageChunk -> emptyList()
        is BackendEvent.AssistantThoughtChunk -> emptyList()
    }

    // The started event carries the current turn's id through the default of `call`, and that id
    // is stored with the open call for its completion.
    private fun startToolCall(event: BackendEvent.ToolCallStarted): List<JournalTelemetryCall> {
        // A reused id starts a new call, so an earlier completion under that id
        // is forgotten and the new call can be closed again.
        completedToolCalls.remove(event.toolCallId.value)
        openToolCalls[event.toolCallId.value] = OpenToolCall(openTurnId(), elapsed())
        val started = call(
            TelemetryEventName.TOOL_CALL_STARTED,
            OccurrenceKind.SYSTEM_FACT,
            toolCallId = event.toolCallId.value,
            subject = mapOf(TOOL_KIND_KEY to TelemetryValue.Text(event.kind.name)),
        )
        val terminal = event.status.terminalOutcome()
            ?: return listOf(started) // not finished yet; a later update completes it
        // A call that arrives already terminal yields both events in one list, started first.
        return listOfNotNull(started, completeToolCall(event.toolCallId.value, terminal))
    }

    // Returns null for a repeated completion of the same id, so duplicate terminal updates are
    // reported once. A completion without a matching start still reports, but with no turn id and
    // no duration.
    private fun completeToolCall(toolCallId: String, outcome: EventOutcome): JournalTelemetryCall? {
        if (!completedToolCalls.add(toolCallId)) return null // already completed
        val started = openToolCalls.remove(toolCallId)
        return call(
            TelemetryEventName.TOOL_CALL_COMPLETED,
            OccurrenceKind.SYSTEM_FACT,
            agentTurnId = started?.agentTurnId,
            toolCallId = toolCallId,
            // Without a matched start there is no start mark to measure from.
            outcome = outcome.measuredSince(started?.startedAt),
        )
    }

    private fun interruptOpenToolCalls(reason: InterruptionReason): List<JournalTelemetryCall> {
        val outcome = EventOutcome.Interrupted(reason)
        // Keys are copied first because completeToolCall removes entries from the map during the
        // loop.
        return openToolCalls.keys.toList().mapNotNull { completeToolCall(it, outcome) }
    }

    // Opening a turn while another is open replaces it without a completion for the earlier one.
    private fun openTurn(sequence: Long, prompt: Prompt): JournalTelemetryCall {
        openTurnAt(sequence)
        // The turn id here comes from the default of `call`, read after openTurnAt, so it is the
        // new turn's id. Three mentions of two kinds give a count of 3 and two items, in
        // first-seen order.
        return call(
            TelemetryEventName.TURN_REQUESTED,
            OccurrenceKind.USER_ACTION,
            subject = mapOf(
                ATTACHMENT_COUNT_KEY to TelemetryValue.Count(prompt.mentions.size.toLong()),
                ATTACHMENT_KINDS_KEY to TelemetryValue.Items(prompt.mentions.mapTo(linkedSetOf()) { it.attachmentKind() }),
            ),
        )
    }

    // A load is correlated by request id rather than by turn id; a load opened at sequence 4
    // gets "<opening>/4".
    private fun openLoad(sequence: Long): JournalTelemetryCall {
        loadOpenedAt = sequence
        loadStarted = elapsed()
        // The journal position of the load is its identifier.
        return JournalTelemetryCall(
            name = TelemetryEventName.CHAT_LOAD_REQUESTED,
            kind = OccurrenceKind.USER_ACTION,
            correlation = chat.correlation(requestId = idAt(sequence)),
        )
    }

    // Both fields are cleared before the call is built, so a second completion returns null.
    private fun completeLoad(outcome: EventOutcome): JournalTelemetryCall? {
        val opened = loadOpenedAt ?: return null // no open load
        val started = loadStarted
        loadOpenedAt = null
        loadStarted = null
        return JournalTelemetryCall(
            name = TelemetryEventName.CHAT_LOAD_COMPLETED,
            kind = OccurrenceKind.SYSTEM_FACT,
            correlation = chat.correlation(requestId = idAt(opened)),
            outcome = outcome.measuredSince(started),
        )
    }

    private fun sessionFailed(failure: Failure): List<JournalTelemetryCall> {
        val outcome = failure.asOutcome()
        val completedLoad = completeLoad(outcome)
        // An open load takes precedence: the failure closes only the load, and a turn is completed
        // only when no load is open.
        return if (completedLoad != null) listOf(completedLoad) else completeTurn(outcome, OccurrenceKind.SYSTEM_FACT)
    }

    // Example: a turn opened at sequence 7 and completed, then a retry at 12, reports turn id
    // "<opening>/12" and repeated id "<opening>/7".
    private fun retryTurn(sequence: Long, initiator: RetryInitiator): JournalTelemetryCall {
        // The previously opened turn is reported as the one being repeated.
        val repeated = lastTurnOpenedAt
        openTurnAt(sequence)
        return JournalTelemetryCall(
            name = TelemetryEventName.TURN_REQUESTED,
            kind = OccurrenceKind.USER_ACTION,
            correlation = chat.correlation(
                agentTurnId = idAt(sequence),
                repeatedTurnId = repeated?.let(::idAt),
            ),
            subject = mapOf(INITIATOR_KEY to TelemetryValue.Text(initiator.name)),
        )
    }

    private fun openTurnAt(sequence: Long) {
        turnOpenedAt = sequence
        lastTurnOpenedAt = sequence
        turnStarted = elapsed()
    }

    // Returns an empty list when no turn is open, which `interrupt` uses to decide whether to
    // close tool calls itself.
    private fun completeTurn(
        outcome: EventOutcome,
        kind: OccurrenceKind,
        toolCallReason: InterruptionReason = InterruptionReason.AGENT_TURN_ENDED,
    ): List<JournalTelemetryCall> {
        val opened = turnOpenedAt ?: return emptyList() // no open turn
        // Tool calls still open when the turn ends are completed first.
        val abandonedToolCalls = interruptOpenToolCalls(toolCallReason)
        val started = turnStarted
        turnOpenedAt = null
        turnStarted = null
        return abandonedToolCalls + JournalTelemetryCall(
            name = TelemetryEventName.TURN_COMPLETED,
            kind = kind,
            correlation = chat.correlation(agentTurnId = idAt(opened)),
            outcome = outcome.measuredSince(started),
        )
    }

    // When agentTurnId is omitted, the default is evaluated at each call, so it reflects the turn
    // open at that moment.
    private fun call(
        name: TelemetryEventName,
        kind: OccurrenceKind,
        agentTurnId: String? = openTurnId(),
        toolCallId: String? = null,
        subject: Map<String, TelemetryValue> = emptyMap(),
        outcome: EventOutcome? = null,
    ): JournalTelemetryCall {
        return JournalTelemetryCall(
            name = name,
            kind = kind,
            correlation = chat.correlation(agentTurnId = agentTurnId, toolCallId = toolCallId),
            subject = subject,
            outcome = outcome,
        )
    }

    // Null when no turn is open, so calls made outside a turn carry no turn id.
    private fun openTurnId(): String? = turnOpenedAt?.let(::idAt)

    // Ids combine the chat's opening identifier with the journal sequence.
    private fun idAt(sequence: Long): String = "${chat.opening}/$sequence"

    // Keys used in the subject maps of started tool calls, requested turns and retries.
    private companion object {
        const val TOOL_KIND_KEY = "toolKind"
        const val INITIATOR_KEY = "initiator"
        const val ATTACHMENT_COUNT_KEY = "attachmentCount"
        const val ATTACHMENT_KINDS_KEY = "attachmentKinds"
    }
}
