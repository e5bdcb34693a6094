/*
 * Models the three sub-agent event kinds that the run flow claims. Each kind holds what its fold
 * needs, and fold passes the current elements and stored event to the matching top-level function.
 */
package com.welterex.neo.plugin.backend.facade.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.StoredEngineEvent
import kotlinx.collections.immutable.PersistentList

/**
 * Phases of the `SubagentRun` container flow, one per sub-agent [BackendEvent].
 * Each variant folds the event into the chat elements through its own helper.
 */
sealed interface SessionRunFlow {
    data class Spawned(val spawned: BackendEvent.SubagentSpawned) : SessionRunFlow
    data class StateChanged(val change: BackendEvent.SubagentStateChanged) : SessionRunFlow
    /**
     * Holds the session id used to find the enclosing run, plus the wrapped event to fold inside
     * that run.
     */
    data class InRun(val subagentSessionId: String, val inner: BackendEvent) : SessionRunFlow

    /**
     * The when covers every sealed variant, so adding a variant forces a new branch here.
     */
    fun fold(elements: PersistentList<ChatElement>, event: StoredEngineEvent): PersistentList<ChatElement> = when (this) {
        is Spawned -> runSpawned(elements, event, spawned)
        is StateChanged -> stateChanged(elements, event, change)
        is InRun -> foldInRun(elements, event, subagentSessionId, inner)
    }
}
