/*
 * Tracks the chat's context-window use: each root-session usage report is exact, and an earlier
 * report becomes approximate once a context boundary (edit, compaction) changed the context.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

class UsageReducer : Reducer<ContextUsageState> {
    override val initialState: ContextUsageState = ContextUsageState.Unknown

    override fun fold(state: ContextUsageState, event: StoredEngineEvent): ContextUsageState =
        when (val engineEvent = event.event) {
            is EngineEvent.FromBackend -> when (val backendEvent = engineEvent.event) {
                is BackendEvent.UsageUpdated -> ContextUsageState.Exact(backendEvent.usage)
                else -> state
            }
            is EngineEvent.ContextBoundary ->
                if (state is ContextUsageState.Exact) ContextUsageState.Approximate(state.usage) else state
            else -> state
        }
}
