/*
 * A fixed set of stop reasons, each a plain constant without data.
 */
package com.welterex.neo.plugin.engine.api.model

enum class StopReason {
    END_TURN,
    MAX_TOKENS,
    MAX_TURN_REQUESTS,
    REFUSAL,
    CANCELLED,
    UNKNOWN,
}
