package com.welterex.neo.plugin.engine.core

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ConfigState
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.SessionConfig

/**
 * What the Engine reports upward. [FromBackend] forwards backend events verbatim; the rest are
 * engine-authored events.
 */
sealed interface EngineEvent {
    /**
     * A backend event, forwarded verbatim.
     */
    data class FromBackend(
        val event: BackendEvent,
    ) : EngineEvent

    /**
     * A user submission was added.
     */
    data class UserMessageAdded(
        val prompt: Prompt,
    ) : EngineEvent

    /** Context boundary with its reason. */
    data class ContextBoundary(
        val reason: ContextBoundaryReason,
    ) : EngineEvent

    /** Session-config snapshot. */
    data class SessionConfigUpdated(
        val configs: Map<SessionConfig, ConfigState>,
    ) : EngineEvent

    /** Config change requested. */
    data class ConfigChangeRequested(
        val key: String,
        val value: String,
    ) : EngineEvent

    /**
     * Config change failed, carrying the [Failure].
     */
    data class ConfigChangeFailed(
        val key: String,
        val value: String,
        val failure: Failure,
    ) : EngineEvent

    /** Session load started. */
    data object SessionLoadStarted : EngineEvent

    /** User requested cancel. */
    data object CancelRequested : EngineEvent

    /**
     * The turn was retried by the given [initiator].
     */
    data class TurnRetried(
        val initiator: RetryInitiator,
    ) : EngineEvent

    /**
     * The current turn failed.
     */
    data class TurnFailed(
        val failure: Failure,
    ) : EngineEvent

    /**
     * The session terminated.
     */
    data object SessionTerminated : EngineEvent
}
