/*
 * Wraps an AsyncTaskFlow so it can be returned wherever a ClaudeRunFlow is expected.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.AsyncTaskFlow
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

// Adapts a shared AsyncTaskFlow into the Claude run-flow family.
data class AsyncTaskCard(val flow: AsyncTaskFlow) : ClaudeRunFlow {
    /**
     * The call goes straight to the wrapped flow, so this card adds no behaviour of its own.
     */
    override fun fold(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement> =
        flow.fold(elements, event)
}
