/*
 * Models every event a backend can report as a closed set of immutable values, so a consumer
 * matching on BackendEvent must cover each case. Events group into session state, host requests,
 * streamed content, subagent and async task progress, tool calls and turn boundaries. Host
 * requests carry a requestId that pairs each request with its reply. Tool calls share a ToolCallId
 * that links a ToolCallStarted to its later ToolCallUpdated events. InSubagentSession wraps
 * another BackendEvent, which may itself be wrapped again, so a consumer must unwrap it to reach
 * the inner event. Most events take an optional meta map of backend data that defaults to null.
 */
package com.welterex.neo.plugin.engine.api.model

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.host.ElicitationRequest
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigDomain

/**
 * A single normalized event produced by a backend during prompt execution or session management.
 *
 * Why sealed:
 * - Downstream code must handle every event type explicitly (exhaustive when), preventing silent drops.
 * - New capability events are added as new subtypes; callers are forced to decide how to react.
 *
 * @see ConfigState
 */
sealed interface BackendEvent {

    // ----- Session lifecycle -----

    /**
     * The agent backend is ready to accept prompts.
     */
    data object SessionReady : BackendEvent

    /**
     * The agent backend failed to initialize or crashed during operation.
     *
     * @param failure the structured failure describing what went wrong
     */
    data class SessionFailed(
        val failure: Failure,
    ) : BackendEvent

    /**
     * The list of available slash commands changed.
     *
     * @see SlashCommand
     */
    data class SlashCommandsUpdated(
        val commands: List<SlashCommand>,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * Session-level configuration changed (mode, model, reasoning level, etc.).
     *
     * @param configs map of each changed dimension to its new state
     * @param source optional identifier of who/what triggered the change
     * @see ConfigState
     * @see SessionConfig
     */
    data class SessionConfigUpdated(
        val configs: Map<SessionConfig, ConfigState>,
        val source: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * The session info changed.
     *
     * @param title the session title
     */
    data class SessionInfoUpdate(
        val title: String,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * Context-window usage for the current session.
     */
    data class UsageUpdated(
        val usage: ContextUsage,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    // ----- Native config -----

    /**
     * A native config domain changed.
     */
    data class NativeConfigChanged(
        val domain: NativeConfigDomain,
    ) : BackendEvent

    // ----- Host requests -----

    /**
     * The agent requests permission from the host to execute a tool.
     *
     * @param requestId unique identifier for correlating the reply
     * @param request typed permission request
     */
    data class PermissionRequested(
        val requestId: String,
        val request: PermissionRequest,
    ) : BackendEvent

    /**
     * The agent requests structured user input from the host.
     *
     * @param requestId unique identifier for correlating the reply
     * @param request typed elicitation request
     */
    data class ElicitationRequested(
        val requestId: String,
        val request: ElicitationRequest,
    ) : BackendEvent

    // ----- Streaming content -----

    /**
     * A user message chunk (streaming).
     */
    data class UserMessageChunk(
        val segments: List<PromptSegment>,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * An assistant message chunk (streaming).
     *
     * @param segment the content segment
     * @param messageId optional message identifier for grouping chunks
     */
    data class AssistantMessageChunk(
        val segment: AssistantSegment,
        val messageId: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent {

        /** Convenience accessor: returns the text content, or "" if this is not a [AssistantSegment.Text] segment. */
        val text: String
            get() = (segment as? AssistantSegment.Text)?.text ?: ""

        /**
         * ofText wraps the string in AssistantSegment.Text, so the text accessor returns the same
         * string. For example, ofText("hi").text gives "hi", while a chunk built with any other
         * segment type gives "". The messageId and meta arguments pass straight to the
         * constructor, and both default to null.
         */
        companion object {
            /** Create a simple text chunk. */
            fun ofText(
                text: String,
                messageId: String? = null,
                meta: Map<String, Any?>? = null,
            ): AssistantMessageChunk =
                AssistantMessageChunk(segment = AssistantSegment.Text(text), messageId = messageId, meta = meta)
        }
    }

    /**
     * An assistant thought (internal reasoning) chunk.
     */
    data class AssistantThoughtChunk(
        val text: String,
        val messageId: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * A subagent run has been registered.
     */
    data class SubagentSpawned(
        val key: SubagentRunKey,
        val name: String,
        val task: String,
        val parent: SubagentRunKey? = null,
        val canCancel: Boolean = false,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * A subagent run changed its lifecycle state.
     */
    data class SubagentStateChanged(
        val key: SubagentRunKey,
        val state: SubagentRunState,
        val summary: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * A native async task was registered by a runtime backend.
     */
    data class AsyncTaskSpawned(
        val taskId: String,
        val name: String,
        val taskType: String,
        val description: String,
        val showInTranscript: Boolean = true,
        val canStop: Boolean = false,
        val outputFilePath: String? = null,
        val toolCallId: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * A native async task reported incremental progress.
     */
    data class AsyncTaskProgress(
        val taskId: String,
        val description: String? = null,
        val summary: String? = null,
        val lastToolName: String? = null,
        val outputFilePath: String? = null,
        val toolCallId: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    /**
     * A native async task changed its state.
     */
    data class AsyncTaskStateChanged(
        val taskId: String,
        val state: SubagentRunState,
        val summary: String? = null,
        val outputFilePath: String? = null,
        val toolCallId: String? = null,
        val meta: Map<String, Any?>? = null,
    ) : BackendEvent

    // ----- Tool calls -----

    /**
     * A new tool call has started.
     *
     * @param toolCallId unique identifier for correlating with [ToolCallUpdated]
     * @param title human-readable title for display
     * @param kind classification of this tool call
     * @param status initial execution status
     * @param content initial output blocks (may be empty)
     * @param rawInput raw input JSON string
     * @param meta backend metadata
     * @param locations file paths or IDs this tool call operates on
     * @param rawOutput raw output JSON string
     */
    data class ToolCallStarted constructor(
        val toolCallId: ToolCallId,
        val title: String,
        val kind: ToolKind = ToolKind.OTHER,
        val status: ToolCallStatus = ToolCallStatus.PENDING,
        val content: List<ToolContent> = emptyList(),
        val rawInput: String? = null,
        val meta: Map<String, Any?>? = null,
        val locations: List<ToolCallLocation>? = null,
        val rawOutput: String? = null,
    ) : BackendEvent

    /**
     * A tool call has been updated (partial fields may change).
     *
     * All fields except [toolCallId] are nullable.
     *
     * @param toolCallId unique identifier for correlation
     * @param title updated display title
     * @param kind updated kind
     * @param status updated status
     * @param content new output blocks
     * @param rawInput raw input JSON string
     * @param meta backend metadata
     * @param locations file paths or IDs this tool call operates on
     * @param rawOutput raw output JSON string
     */
    data class ToolCallUpdated constructor(
        val toolCallId: ToolCallId,
        val title: String? = null,
        val kind: ToolKind? = null,
        val status: ToolCallStatus? = null,
        val content: List<ToolContent>? = null,
        val rawInput: String? = null,
        val meta: Map<String, Any?>? = null,
        val locations: List<ToolCallLocation>? = null,
        val rawOutput: String? = null,
    ) : BackendEvent

    // ----- Turn lifecycle -----

    /**
     * The current prompt execution has finished.
     *
     * @param stopReason why the agent stopped generating
     * @param tokens optional token counts for the turn
     */
    data class TurnFinished(
        val stopReason: StopReason,
        val tokens: TurnTokens? = null,
    ) : BackendEvent

    // ----- Turn boundary -----

    /**
     * An agent turn started. Carries no data: the boundary itself is the fact.
     */
    data object AgentTurnStarted : BackendEvent

    /**
     * An agent turn ended. Mirrors [AgentTurnStarted].
     */
    data object AgentTurnEnded : BackendEvent

    // ----- Subagent event stream routing -----

    /**
     * An inner event emitted from inside a subagent's own session.
     *
     * @param subagentSessionId the id of the inner session
     * @param event the inner event
     */
    data class InSubagentSession(
        val subagentSessionId: String,
        val event: BackendEvent,
    ) : BackendEvent
}
