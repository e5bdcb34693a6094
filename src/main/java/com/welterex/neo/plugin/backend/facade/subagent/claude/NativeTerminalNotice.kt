/*
 * Holds one ClaudeTaskNotification as a native session flow so it can later be folded into the
 * chat elements.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/** Native session flow that settles runs from a terminal task notification. */
data class NativeTerminalNotice(val notice: ClaudeTaskNotification) : ClaudeRunFlow.NativeSession {
    /**
     * Settles the session runs named by the notice, or adds a background run for its first task
     * id.
     */
    override fun fold(elements: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement> =
        foldTaskNotification(elements, event, notice)
}
