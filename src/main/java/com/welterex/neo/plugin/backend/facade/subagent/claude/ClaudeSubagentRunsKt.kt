/*
 * Routing wraps whichever helper matched in a ClaudeRunFlow, so callers only ever call fold. When
 * every step yields null, the event is left unclaimed.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.asyncTaskFlow
import com.welterex.neo.plugin.backend.facade.subagent.sessionRunFlow
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

// Picks the run flow for a backend event: session runs first, then async task cards, then the
// native tool-call and task-notification paths. Non-backend events are not claimed.
fun claudeRunFlow(elements: PersistentList<ChatElement>, event: StoredEngineEvent): ClaudeRunFlow? {
    val identity = (event.event as? EngineEvent.FromBackend)?.event ?: return null
    sessionRunFlow(elements, identity)?.let { return SessionRun(it) }
    asyncTaskFlow(elements, identity)?.let { return AsyncTaskCard(it) }
    // Facts are built only after both shared matchers miss. Because their fields are lazy, only
    // the properties that the chosen branch reads are computed.
    val facts = ClaudeEventFacts(identity)
    // A user-message chunk needs both a parsed notification and a matching task run; if either is
    // missing, the result is null.
    return when (identity) {
        is BackendEvent.ToolCallStarted -> nativeToolCall(elements, facts, identity.toolCallId.value)
        is BackendEvent.ToolCallUpdated -> nativeToolCall(elements, facts, identity.toolCallId.value)
        is BackendEvent.UserMessageChunk -> facts.notification
            ?.let { taskNotice(elements, it)?.let { run -> NativeTerminalNotice(run) } }
        else -> null
    }
}

// Checked in order: launcher response, then nesting target, then task output report.
private fun nativeToolCall(
    elements: PersistentList<ChatElement>,
    facts: ClaudeEventFacts,
    toolCallId: String,
): ClaudeRunFlow.NativeSession? {
    launcherOf(elements, facts.launcher)?.let { return NativeLauncher(it) }
    // A nesting task id from the raw input counts only when nestingTarget resolves it within the
    // elements. The result is paired with this tool call's id.
    nestingTarget(elements, toolCallId, facts.nestingTaskId)
        ?.let { return NativeNestedTool(it, toolCallId) }
    facts.report?.let { return NativeReport(toolCallId, it) }
    return null
}
