/*
 * Adapts a SessionRunFlow to ClaudeRunFlow, so generic session flows can sit among the
 * Claude-specific ones.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.backend.facade.subagent.SessionRunFlow
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/** Claude run flow that delegates folding to a session run flow. */
data class SessionRun(val flow: SessionRunFlow) : ClaudeRunFlow {
    /**
     * Passes the elements and event unchanged to the wrapped flow and returns its result as it is.
     */
    override fun fold(elements: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement> =
        flow.fold(elements, event)
}
