/*
 * Keeps a concurrent map from child to parent client session. Entries are added when a subagent is
 * spawned and removed when its run ends or its root is forgotten. Every event is delivered to the
 * root found by walking this map, and events from a child session are wrapped so they stay tied to
 * the child's run.
 */
package com.welterex.neo.plugin.backend.acp.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SubagentRunKey
import java.util.concurrent.ConcurrentHashMap

/**
 * Routes ACP session updates to the thread that should render them.
 *
 * A spawned subagent's session is recorded as a child of the session it was spawned on; events
 * arriving on a child session are re-homed to the root session and scoped to the child's run.
 */
class SessionEventRouter {
    /** child client session id -> parent client session id. */
    private val parentBySession = ConcurrentHashMap<String, String /* parent client session id */>()

    /**
     * Maps one event arriving on [sessionId] to a thread and form.
     *
     * The root is resolved before the event's own parent record is applied.
     */
    fun route(sessionId: String, event: BackendEvent): RoutedEvent {
        // The root is resolved first, so a spawn on session S goes to S's root even though the
        // record added below is for the new child.
        val rootSessionId = rootSessionOf(sessionId)
        if (event is BackendEvent.SubagentSpawned) {
            // The spawned key's value serves as the child's session id, and a repeated key
            // overwrites its parent.
            parentBySession[event.key.value] = sessionId
            return RoutedEvent(rootSessionId, spawnedIn(sessionId, event))
        }
        if (event is BackendEvent.SubagentStateChanged) {
            // Once the child's state is terminal its record is dropped, so later events on that id
            // route as a root and are not scoped. The state change itself is never wrapped.
            if (event.state.isTerminal) parentBySession.remove(event.key.value)
            return RoutedEvent(rootSessionId, event)
        }
        return RoutedEvent(rootSessionId, scopedTo(sessionId, event))
    }

    /**
     * Forgets every child session whose root is [sessionId].
     */
    fun forget(sessionId: String): Unit {
        // filter builds the whole list before any removal, so each chain is walked on the intact
        // map; with B->A and C->B, forget(A) removes both B and C.
        parentBySession.keys.filter { child -> rootSessionOf(child) == sessionId }
            .forEach(parentBySession::remove)
    }

    /**
     * When the spawning session is itself a child session, marks the spawned subagent as running
     * inside that session's run.
     */
    private fun spawnedIn(
        sessionId: String,
        spawned: BackendEvent.SubagentSpawned,
    ): BackendEvent.SubagentSpawned =
        if (parentBySession.containsKey(sessionId)) spawned.copy(parent = SubagentRunKey.Session(sessionId))
        else spawned

    /**
     * Scopes an event that rides a child session's own stream to that session's run.
     */
    private fun scopedTo(sessionId: String, event: BackendEvent): BackendEvent =
        if (parentBySession.containsKey(sessionId)) BackendEvent.InSubagentSession(sessionId, event)
        else event

    /**
     * Walks a session's parent chain to the earliest session it descends from, stopping if the
     * chain loops.
     */
    fun rootSessionOf(sessionId: String): String {
        var current = sessionId
        val seen = mutableSetOf(current)
        while (true) {
            // For C->B->A this walk returns A. When a parent was already seen, as with A->B and
            // B->A starting from A, it stops at B.
            val parent = parentBySession[current] ?: return current
            if (!seen.add(parent)) return current
            current = parent
        }
    }
}
