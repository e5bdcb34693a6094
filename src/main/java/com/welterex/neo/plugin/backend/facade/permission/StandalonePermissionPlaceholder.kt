package com.welterex.neo.plugin.backend.facade.permission

import com.welterex.neo.plugin.backend.facade.subagent.util.rawInputString
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementIntercept
import com.welterex.neo.plugin.engine.core.EngineEvent
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/**
 * Withholds the placeholder tool call that stands in for a Pi ask-mode approval.
 *
 * The placeholder is a `ToolCallStarted` whose `toolCallId` starts with
 * [TOOL_CALL_ID_PREFIX] and whose `rawInput.method` is [METHOD_SELECT].
 * [claim] withholds it from the transcript at the engine boundary
 * ([ChatElementIntercept]), so no placeholder bubble reaches the UI.
 */
internal object StandalonePermissionPlaceholder : ChatElementIntercept {

    /** The synthetic-id prefix that marks a Pi ask-mode placeholder on the wire. */
    private const val TOOL_CALL_ID_PREFIX = "pi-ui-"

    /** The `rawInput` field that carries the UI method of the call. */
    private const val INPUT_METHOD = "method"

    /** The `rawInput.method` value the placeholder carries. */
    private const val METHOD_SELECT = "select"

    /**
     * True iff [this] is a synthesized placeholder start: a `pi-ui-` `ToolCallStarted`
     * whose `rawInput.method` is [METHOD_SELECT]. Unwraps sub-agent sessions.
     */
    private fun BackendEvent.isPlaceholderStart(): Boolean = when (this) {
        is BackendEvent.ToolCallStarted -> toolCallId.value.startsWith(TOOL_CALL_ID_PREFIX) &&
            rawInputString(rawInput, INPUT_METHOD) == METHOD_SELECT
        is BackendEvent.InSubagentSession -> event.isPlaceholderStart()
        else -> false
    }

    /** Withholds every placeholder start from the transcript; all other events pass through. */
    override fun claim(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): ChatElementIntercept.Claim? = (event.event as? EngineEvent.FromBackend)
        ?.event
        ?.takeIf { it.isPlaceholderStart() }
        ?.let { ChatElementIntercept.Claim { elements } }
}
