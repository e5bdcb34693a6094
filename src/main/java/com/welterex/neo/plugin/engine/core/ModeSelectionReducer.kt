/*
 * Routes each engine event to the ModeSelection helper that handles it. Config updates rebuild the
 * catalog, failed changes record a rejection, and termination, backend readiness or backend
 * failure end the Connecting state.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.SessionConfig

/** Folds engine events into the mode selector's [ModeSelection]. */
internal class ModeSelectionReducer : Reducer<ModeSelection> {
    override val initialState: ModeSelection = ModeSelection.Connecting

    override fun fold(state: ModeSelection, event: StoredEngineEvent): ModeSelection = when (val e = event.event) {
        is EngineEvent.SessionConfigUpdated -> state.updatedBy(e.configs[SessionConfig.MODE])
        is EngineEvent.ConfigChangeFailed -> state.rejectedBy(e)
        is EngineEvent.SessionTerminated -> state.unavailableIfConnecting()
        is EngineEvent.FromBackend -> state.foldBackend(e.event)
        else -> state
    }
}
