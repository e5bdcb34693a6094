/*
 * Gathers, for one backend event, what the Claude routing inspects: metadata, raw tool input, tool
 * content and the joined text of a user message. The constructor extracts these once, and the
 * public facts are lazy, so a caller that stops at its first match never parses the rest.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.backendEventMeta
import com.welterex.neo.plugin.backend.facade.subagent.util.rawInputString
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.PromptSegment

// Raw-input key that carries the nesting task id.
private const val INPUT_TASK_ID = "task_id"

// Facts derived from one backend event; each is computed lazily at most once.
class ClaudeEventFacts(event: BackendEvent) {
    private val meta = backendEventMeta(event)
    /**
     * Only tool-call start and update events carry raw input and content; for every other event
     * both stay null, and so do the facts built from them.
     */
    private val rawInput = when (event) {
        is BackendEvent.ToolCallStarted -> event.rawInput
        is BackendEvent.ToolCallUpdated -> event.rawInput
        else -> null
    }
    private val content = when (event) {
        is BackendEvent.ToolCallStarted -> event.content
        is BackendEvent.ToolCallUpdated -> event.content
        else -> null
    }
    private val text = (event as? BackendEvent.UserMessageChunk)?.segments
        ?.filterIsInstance<PromptSegment.Text>()
        ?.joinToString("") { it.text }

    val nestingTaskId by lazy { rawInputString(rawInput, INPUT_TASK_ID) }
    val notification by lazy { text?.let { ClaudeTaskNotification.parse(it) } }
    val launcher by lazy { ClaudeLauncherToolResponse.fromMeta(meta) }
    val report by lazy { subagentReport(content) }
}
