/*
 * Translates Agent Client Protocol wire types from the SDK schema into engine model types, plus
 * one engine permission decision back into a wire response. mapUpdate is the entry point for
 * session updates: it dispatches on the update's runtime type and delegates to the private
 * converters below for content, tool kinds and statuses, usage, slash commands, and subagent or
 * async-task states. Most converters return null to drop what the engine cannot represent, but a
 * tool call without a non-blank title throws a FailureException that aborts the whole mapping.
 * Unrecognized subagent and async-task state strings are logged and become DISCONNECTED, and
 * unknown permission option kinds drop only that option. The only shared state is one file-level
 * ObjectMapper and one logger.
 */
package com.welterex.neo.plugin.backend.acp

import com.welterex.neo.failure.AcpFailures
import com.welterex.neo.failure.FailureException
import com.welterex.neo.plugin.backend.acp.compat.AsyncTaskProgressUpdate
import com.welterex.neo.plugin.backend.acp.compat.AsyncTaskSpawnedUpdate
import com.welterex.neo.plugin.backend.acp.compat.AsyncTaskStateUpdate
import com.welterex.neo.plugin.backend.acp.compat.SessionInfoUpdate
import com.welterex.neo.plugin.backend.acp.compat.SubagentSpawnedUpdate
import com.welterex.neo.plugin.backend.acp.compat.SubagentStateUpdate
import com.welterex.neo.plugin.backend.acp.config.toSessionConfigs
import com.welterex.neo.plugin.backend.acp.content.toImageSource
import com.welterex.neo.plugin.backend.acp.prompt.toUserMessageChunk
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.engine.api.host.PermissionDecision
import com.welterex.neo.plugin.engine.api.host.PermissionOption
import com.welterex.neo.plugin.engine.api.host.PermissionOptionKind
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import com.welterex.neo.plugin.engine.api.model.AssistantSegment
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ContextUsage
import com.welterex.neo.plugin.engine.api.model.ContextUsedTokens
import com.welterex.neo.plugin.engine.api.model.ContextWindowTokens
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import com.welterex.neo.plugin.engine.api.model.StopReason
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolCallId
import com.welterex.neo.plugin.engine.api.model.ToolCallLocation
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.agentclientprotocol.sdk.spec.AcpSchema
import com.fasterxml.jackson.databind.ObjectMapper
import mu.KotlinLogging

/**
 * Built once with default Jackson settings and reused by asPresentationString for every raw input
 * and raw output payload, rather than creating a mapper per call.
 */
private val rawInputMapper = ObjectMapper()

/**
 * Used only for warnings about unrecognized run states and dropped permission options; neither
 * case stops mapping.
 */
private val mapperLogger = KotlinLogging.logger {}

/** Maps a typed ACP `session/update` to an engine [BackendEvent]. Returns null for updates
 *  the engine does not surface. When a [BackendCapability.AgentTurnMeta] contribution is
 *  present, session info updates may also map to agent-turn lifecycle events. */
fun mapUpdate(update: AcpSchema.SessionUpdate, ports: BackendPorts = BackendPorts.Empty): BackendEvent? = when (update) {
    is AcpSchema.AgentMessageChunk -> (
        update.content.text()?.let { AssistantSegment.Text(it) }
            ?: update.content.toImageSource()?.let { AssistantSegment.Image(it) }
        )?.let { BackendEvent.AssistantMessageChunk(it, update.messageId, update.meta) }
    is AcpSchema.AgentThoughtChunk -> update.content.text()?.let {
        // Thought chunks keep text only, so a non-text content block makes the whole update map to
        // null. Message chunks, by contrast, fall back to an image segment.
        BackendEvent.AssistantThoughtChunk(it, update.messageId, update.meta)
    }
    is AcpSchema.ToolCall -> BackendEvent.ToolCallStarted(
        toolCallId = ToolCallId(update.toolCallId),
        title = requireTitle(update.toolCallId, update.title),
        kind = update.kind?.toEngine() ?: ToolKind.OTHER,
        status = update.status?.toEngine() ?: ToolCallStatus.PENDING,
        content = update.content?.toEngine().orEmpty(),
        rawInput = update.rawInput?.asPresentationString(),
        meta = update.meta,
        locations = update.locations?.map { it.toEngine() },
        rawOutput = update.rawOutput?.asPresentationString(),
    )
    is AcpSchema.ToolCallUpdateNotification -> BackendEvent.ToolCallUpdated(
        toolCallId = ToolCallId(update.toolCallId),
        title = update.title?.let { requireTitle(update.toolCallId, it) },
        kind = update.kind?.toEngine(),
        status = update.status?.toEngine(),
        content = update.content?.toEngine(),
        rawInput = update.rawInput?.asPresentationString(),
        meta = update.meta,
        locations = update.locations?.map { it.toEngine() },
        rawOutput = update.rawOutput?.asPresentationString(),
    )
    is AcpSchema.AvailableCommandsUpdate -> BackendEvent.SlashCommandsUpdated(
        update.availableCommands.mapNotNull { it.toSlashCommand() },
        update.meta,
    )
    is AcpSchema.UsageUpdate -> update.toEngineUsage()?.let { BackendEvent.UsageUpdated(it, update.meta) }
    is AcpSchema.ConfigOptionUpdate -> BackendEvent.SessionConfigUpdated(
        configs = toSessionConfigs(update.configOptions()),
        source = "config_option_update",
        meta = update.meta,
    )
    is SessionInfoUpdate -> update.toAgentTurnEvent(ports)
        ?: update.title?.let { BackendEvent.SessionInfoUpdate(it, update.meta) }
    is AcpSchema.UserMessageChunk -> update.content.toUserMessageChunk(update.meta)
    // Keyed by the child session id; the parent tool call is left at its default.
    is SubagentSpawnedUpdate -> BackendEvent.SubagentSpawned(
        key = SubagentRunKey.Session(update.subagentSessionId),
        name = update.name ?: "",
        task = update.task ?: "",
        canCancel = update.capabilities?.cancel == true,
        meta = update.meta,
    )
    is SubagentStateUpdate -> BackendEvent.SubagentStateChanged(
        key = SubagentRunKey.Session(update.subagentSessionId),
        state = subagentRunState(update.state),
        meta = update.meta,
    )
    is AsyncTaskSpawnedUpdate,
    is AsyncTaskProgressUpdate,
    is AsyncTaskStateUpdate,
    -> update.mapAsyncTaskUpdate()
    else -> null
}

/** Maps the background async-task session/update kinds. */
private fun AcpSchema.SessionUpdate.mapAsyncTaskUpdate(): BackendEvent? = when (this) {
    is AsyncTaskSpawnedUpdate -> BackendEvent.AsyncTaskSpawned(
        taskId = asyncTaskId,
        name = name ?: "",
        taskType = taskType ?: "",
        description = description ?: "",
        showInTranscript = showInTranscript != false,
        canStop = canStop == true,
        outputFilePath = outputFilePath,
        toolCallId = toolCallId,
        meta = meta,
    )
    is AsyncTaskProgressUpdate -> BackendEvent.AsyncTaskProgress(
        taskId = asyncTaskId,
        description = description,
        summary = summary,
        lastToolName = lastToolName,
        outputFilePath = outputFilePath,
        toolCallId = toolCallId,
        meta = meta,
    )
    is AsyncTaskStateUpdate -> BackendEvent.AsyncTaskStateChanged(
        taskId = asyncTaskId,
        state = asyncTaskState(state),
        summary = summary,
        outputFilePath = outputFilePath,
        toolCallId = toolCallId,
        meta = meta,
    )
    else -> null
}

/**
 * Asks the AgentTurnMeta port, if one is registered, whether this update's meta marks a running
 * turn. A missing port or a null answer yields null, so mapUpdate falls back to a title-based
 * SessionInfoUpdate. If the title is also null, the update is dropped entirely.
 */
private fun SessionInfoUpdate.toAgentTurnEvent(ports: BackendPorts): BackendEvent? =
    when (ports.get(BackendCapability.AgentTurnMeta)?.turnRunning(meta)) {
        // A single info update can only start or end a turn, never both, so the title carried
        // alongside it is not surfaced in that case.
        true -> BackendEvent.AgentTurnStarted
        false -> BackendEvent.AgentTurnEnded
        null -> null
    }

/**
 * Returning null lets mapNotNull in mapUpdate skip the command instead of emitting a nameless one.
 */
private fun AcpSchema.AvailableCommand.toSlashCommand(): SlashCommand? {
    // Trims the name and adds a leading slash only when absent. For example, "  review " becomes
    // "/review", "/help" stays "/help", and a blank name returns null.
    val normalizedName = name.trim().takeIf { it.isNotEmpty() }?.let { trimmed ->
        if (trimmed.startsWith('/')) trimmed else "/$trimmed"
    } ?: return null
    // Blank descriptions and input hints are normalized to null, so consumers only need to check
    // for null, not for empty text.
    return SlashCommand(
        name = normalizedName,
        description = description.takeIf { it.isNotBlank() },
        argumentHint = input?.hint()?.takeIf { it.isNotBlank() },
    )
}

/**
 * Both figures must parse for an event to appear; if either parse returns null, mapUpdate emits
 * nothing for this usage update.
 */
private fun AcpSchema.UsageUpdate.toEngineUsage(): ContextUsage? {
    // A failure here short-circuits before the window size is even read.
    val usedTokens = ContextUsedTokens.parse(used) ?: return null
    val contextWindowTokens = ContextWindowTokens.parse(size) ?: return null
    return ContextUsage(
        usedTokens = usedTokens,
        contextWindowTokens = contextWindowTokens,
    )
}

/**
 * Maps each entry independently, so one unsupported entry shrinks the list instead of failing it.
 * A content block prefers text over an image and is dropped if neither applies. Diffs copy path,
 * old text and new text unchanged, and any other content variant is dropped.
 */
private fun List<AcpSchema.ToolCallContent>.toEngine(): List<ToolContent> =
    mapNotNull { content ->
        when (content) {
            is AcpSchema.ToolCallContentBlock -> content.content.text()?.let { ToolContent.Text(it) }
                ?: content.content.toImageSource()?.let { ToolContent.Image(it) }
            is AcpSchema.ToolCallDiff -> ToolContent.Diff(
                path = content.path,
                oldText = content.oldText,
                newText = content.newText,
            )
            else -> null
        }
    }

/** Wire permission request → typed engine request, including the preview the UI renders. */
fun AcpSchema.RequestPermissionRequest.toEngine(): PermissionRequest = PermissionRequest(
    toolCallId = ToolCallId(toolCall.toolCallId),
    title = toolCall.title ?: "",
    options = options.mapNotNull { it.toEngine() },
    kind = toolCall.kind?.toEngine() ?: ToolKind.OTHER,
    rawInput = toolCall.rawInput?.asPresentationString(),
    content = toolCall.content?.toEngine().orEmpty(),
)

/** Typed permission decision → wire response. [PermissionDecision.Cancelled] maps to the
 *  client `cancelled` outcome, never to a reject option. */
fun PermissionDecision.toAcp(): AcpSchema.RequestPermissionResponse = when (this) {
    is PermissionDecision.Selected -> AcpSchema.RequestPermissionResponse(
        AcpSchema.PermissionSelected(optionId),
    )
    // The wire cancelled outcome carries no option id, which keeps cancellation distinct from
    // picking any reject option.
    PermissionDecision.Cancelled -> AcpSchema.RequestPermissionResponse(
        AcpSchema.PermissionCancelled(),
    )
}

/** Returns the non-blank title, or fails with a malformed-update failure. */
private fun requireTitle(toolCallId: String, title: String?): String =
    title?.takeIf { it.isNotBlank() }
        ?: throw FailureException(AcpFailures.MalformedUpdate("tool call $toolCallId has no title"))

/** Serializes a schemaless raw payload to JSON for presentation. */
private fun Any.asPresentationString(): String = rawInputMapper.writeValueAsString(this)

/**
 * Only TextContent yields text; every other block kind returns null, which callers use to try the
 * image fallback or to drop the content.
 */
private fun AcpSchema.ContentBlock.text(): String? = (this as? AcpSchema.TextContent)?.text

/**
 * Covers only terminal states. For example, "failed" maps to FAILED, while null or any other
 * string, including "running", goes through unrecognizedRunState and becomes DISCONNECTED with a
 * warning.
 */
private fun subagentRunState(wire: String?): SubagentRunState = when (wire) {
    "completed" -> SubagentRunState.COMPLETED
    "disconnected" -> SubagentRunState.DISCONNECTED
    "failed" -> SubagentRunState.FAILED
    "cancelled" -> SubagentRunState.CANCELLED
    else -> unrecognizedRunState("subagent_state_update", wire)
}

/**
 * Async tasks reuse the subagent state enum. Here "stopped" maps to CANCELLED, and unlike
 * subagents, "paused" and "running" are recognized. Null or other strings fall back to
 * DISCONNECTED.
 */
private fun asyncTaskState(wire: String?): SubagentRunState = when (wire) {
    "stopped" -> SubagentRunState.CANCELLED
    "completed" -> SubagentRunState.COMPLETED
    "failed" -> SubagentRunState.FAILED
    "paused" -> SubagentRunState.PAUSED
    "running" -> SubagentRunState.RUNNING
    else -> unrecognizedRunState("async_task_state_update", wire)
}

// An unrecognized state wire is logged so the drift surfaces, then treated as disconnected.
private fun unrecognizedRunState(update: String, wireState: String?): SubagentRunState {
    // orEmpty makes a missing state log as '' instead of 'null'.
    mapperLogger.warn { "$update carries unrecognized state '${wireState.orEmpty()}'; treating it as disconnected" }
    // Callers cannot tell this fallback apart from a genuine "disconnected" wire state; only the
    // warning distinguishes them.
    return SubagentRunState.DISCONNECTED
}

/**
 * A null return is filtered out by mapNotNull in RequestPermissionRequest.toEngine, so the request
 * may reach the UI with fewer options than were sent, or none at all.
 */
private fun AcpSchema.PermissionOption.toEngine(): PermissionOption? {
    val engineKind = kind.toEngine()
    if (engineKind == null) {
        // Unknown kinds drop only this option rather than failing the whole request.
        mapperLogger.warn { "Dropping permission option '$optionId' of unknown kind '$kind'" }
        return null
    }
    // The option id and name are passed through verbatim, so PermissionDecision.Selected can echo
    // the same id back in toAcp.
    return PermissionOption(
        id = optionId,
        name = name,
        kind = engineKind,
    )
}

/**
 * Only the four allow and reject kinds pass through; a null result here is what triggers the drop
 * and warning above.
 */
private fun AcpSchema.PermissionOptionKind.toEngine(): PermissionOptionKind? = when (this) {
    AcpSchema.PermissionOptionKind.ALLOW_ONCE -> PermissionOptionKind.ALLOW_ONCE
    AcpSchema.PermissionOptionKind.ALLOW_ALWAYS -> PermissionOptionKind.ALLOW_ALWAYS
    AcpSchema.PermissionOptionKind.REJECT_ONCE -> PermissionOptionKind.REJECT_ONCE
    AcpSchema.PermissionOptionKind.REJECT_ALWAYS -> PermissionOptionKind.REJECT_ALWAYS
    // Unknown kinds map to null and are dropped by the caller.
    else -> null
}

/**
 * Every wire stop reason gets a value, so this mapping never fails and never returns null, unlike
 * the status mapping below.
 */
fun AcpSchema.StopReason.toEngine(): StopReason = when (this) {
    AcpSchema.StopReason.END_TURN -> StopReason.END_TURN
    AcpSchema.StopReason.MAX_TOKENS -> StopReason.MAX_TOKENS
    AcpSchema.StopReason.MAX_TURN_REQUESTS -> StopReason.MAX_TURN_REQUESTS
    AcpSchema.StopReason.REFUSAL -> StopReason.REFUSAL
    AcpSchema.StopReason.CANCELLED -> StopReason.CANCELLED
    // Any other reason maps to UNKNOWN.
    else -> StopReason.UNKNOWN
}

/**
 * Unknown kinds become OTHER here, and callers also use OTHER when the wire kind is absent, so
 * both cases look the same to the engine.
 */
private fun AcpSchema.ToolKind.toEngine(): ToolKind = when (this) {
    AcpSchema.ToolKind.READ -> ToolKind.READ
    AcpSchema.ToolKind.EDIT -> ToolKind.EDIT
    AcpSchema.ToolKind.DELETE -> ToolKind.DELETE
    AcpSchema.ToolKind.MOVE -> ToolKind.MOVE
    AcpSchema.ToolKind.SEARCH -> ToolKind.SEARCH
    AcpSchema.ToolKind.EXECUTE -> ToolKind.EXECUTE
    AcpSchema.ToolKind.THINK -> ToolKind.THINK
    AcpSchema.ToolKind.FETCH -> ToolKind.FETCH
    AcpSchema.ToolKind.SWITCH_MODE -> ToolKind.SWITCH_MODE
    // Any remaining kind collapses to OTHER.
    else -> ToolKind.OTHER
}

/**
 * A null result means different things to callers. ToolCallStarted substitutes PENDING, while
 * ToolCallUpdated leaves its status field null.
 */
private fun AcpSchema.ToolCallStatus.toEngine(): ToolCallStatus? = when (this) {
    AcpSchema.ToolCallStatus.PENDING -> ToolCallStatus.PENDING
    AcpSchema.ToolCallStatus.IN_PROGRESS -> ToolCallStatus.IN_PROGRESS
    AcpSchema.ToolCallStatus.COMPLETED -> ToolCallStatus.COMPLETED
    AcpSchema.ToolCallStatus.FAILED -> ToolCallStatus.FAILED
    // Any other status maps to null.
    else -> null
}

/**
 * Path and line are copied as-is with no validation or normalization.
 */
private fun AcpSchema.ToolCallLocation.toEngine(): ToolCallLocation = ToolCallLocation(
    path = path,
    line = line,
)
