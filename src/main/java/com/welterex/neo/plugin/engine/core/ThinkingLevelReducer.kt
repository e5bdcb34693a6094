/*
 * Derives the thinking-level selection from engine events: config updates set it, while session
 * termination, readiness or failure only end the Connecting state.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.SessionConfig

class ThinkingLevelReducer : Reducer<ThinkingLevelSelection> {
    override val initialState: ThinkingLevelSelection = ThinkingLevelSelection.Connecting

    /**
     * Config updates always override the state, and can turn a Catalog back into Unavailable;
     * lifecycle events act only while still Connecting.
     */
    override fun fold(
        state: ThinkingLevelSelection,
        event: StoredEngineEvent,
    ): ThinkingLevelSelection =
        when (val engineEvent = event.event) {
            is EngineEvent.SessionConfigUpdated ->
                engineEvent.configs[SessionConfig.THINKING].toSelection()
            is EngineEvent.SessionTerminated -> unavailableIfConnecting(state)
            is EngineEvent.FromBackend -> foldBackend(state, engineEvent.event)
            else -> state
        }
}
