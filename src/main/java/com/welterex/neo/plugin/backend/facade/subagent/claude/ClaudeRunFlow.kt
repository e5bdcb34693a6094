/*
 * Defines the single fold step that every Claude routing result implements. NativeSession marks
 * the results built from native tool calls and notifications.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

// Closed set of ways a Claude backend event can be folded into the chat elements.
sealed interface ClaudeRunFlow {
    /**
     * Takes and returns persistent lists, so each fold produces a new element list.
     */
    fun fold(elements: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement>

    // NativeLauncher | NativeNestedTool | NativeReport | NativeTerminalNotice.
    sealed interface NativeSession : ClaudeRunFlow
}
