/*
 * Binds one nested tool call to its subagent session key as a NativeSession. Each stored event
 * then folds that call into the chat elements under the right subagent run.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/** Native session folding one nested tool call of the [runKey] subagent through [foldNestedTool]. */
internal data class NativeNestedTool(
    val runKey: SubagentRunKey.Session,
    val toolCallId: String,
) : ClaudeRunFlow.NativeSession {
    /**
     * Both runKey and toolCallId are forwarded on every event, and the result of foldNestedTool is
     * returned unchanged.
     */
    override fun fold(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement> = foldNestedTool(elements, event, runKey, toolCallId)
}
