/*
 * Adapts a launcher tool response to the NativeSession contract, so each stored event folds the
 * launch tool call into the chat element list.
 */
package com.welterex.neo.plugin.backend.facade.subagent.claude

import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/** Native session folding the launch tool call through [foldLauncher]. */
internal data class NativeLauncher(val launcher: ClaudeLauncherToolResponse) :
    ClaudeRunFlow.NativeSession {
    /**
     * The only state is launcher, and the list foldLauncher returns is passed back unchanged.
     */
    override fun fold(
        elements: PersistentList<ChatElement>,
        event: StoredEngineEvent,
    ): PersistentList<ChatElement> = foldLauncher(elements, event, launcher)
}
