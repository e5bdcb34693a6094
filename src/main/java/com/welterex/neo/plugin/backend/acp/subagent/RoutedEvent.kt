package com.welterex.neo.plugin.backend.acp.subagent

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/**
 * Which client session a [BackendEvent] belongs to, once subagent sessions are taken into account.
 *
 * A child session's events are re-homed to the root session it descends from.
 */
data class RoutedEvent(
    /** The thread this event belongs to — a child session's events are re-homed to its root. */
    val sessionId: String,

    /** May have been scoped into [BackendEvent.InSubagentSession]. */
    val event: BackendEvent,
)
