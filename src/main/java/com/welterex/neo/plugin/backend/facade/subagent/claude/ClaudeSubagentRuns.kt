/*
 * Registers Claude subagent routing as a chat-element intercept.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.ChatElementIntercept
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

object ClaudeSubagentRuns : ChatElementIntercept {
    override fun claim(elements: PersistentList<ChatElement>, event: StoredEngineEvent): ChatElementIntercept.Claim? {
        val flow = claudeRunFlow(elements, event) ?: return null
        // The fold runs later, inside the claim's lambda, against the same elements and event that
        // the flow was chosen for.
        return ChatElementIntercept.Claim { flow.fold(elements, event) }
    }
}
