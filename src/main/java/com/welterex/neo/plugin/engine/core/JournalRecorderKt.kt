@file:JvmName("JournalRecorderKt")

package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/**
 * Whether [this] opens or closes a turn, or touches neither (`null`).
 */
internal fun EngineEvent.turnBoundary(): TurnBoundary? = when (this) {
    is EngineEvent.UserMessageAdded, is EngineEvent.TurnRetried -> TurnBoundary.OPEN
    is EngineEvent.TurnFailed -> TurnBoundary.CLOSED
    is EngineEvent.FromBackend -> when (event) {
        is BackendEvent.AgentTurnStarted -> TurnBoundary.OPEN
        is BackendEvent.TurnFinished, is BackendEvent.AgentTurnEnded -> TurnBoundary.CLOSED
        else -> null
    }
    is EngineEvent.CancelRequested, is EngineEvent.ContextBoundary,
    is EngineEvent.ConfigChangeFailed,
    is EngineEvent.ConfigChangeRequested, is EngineEvent.SessionConfigUpdated,
    EngineEvent.SessionLoadStarted, EngineEvent.SessionTerminated -> null
}
