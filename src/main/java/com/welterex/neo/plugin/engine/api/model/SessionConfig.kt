package com.welterex.neo.plugin.engine.api.model

/**
 * The session-config option categories the host can address with a set.
 */
enum class SessionConfig {
    /** Selects the model for the session. */
    MODEL,

    /** Sets the model's reasoning/thinking intensity. */
    THINKING,

    /** Selects the agent's operating mode. */
    MODE,
}
