/*
 * Lists a subagent run's lifecycle states and classifies each one as terminal or failed through
 * exhaustive when expressions.
 */
package com.welterex.neo.plugin.engine.api.model

enum class SubagentRunState {
    RUNNING,
    PAUSED,
    COMPLETED,
    FAILED,
    CANCELLED,
    DISCONNECTED,
    /**
     * The semicolon ends the constant list so member declarations can follow.
     */
    ;

    /**
     * There is no else branch, so a new constant fails compilation until it is classified here.
     */
    val isTerminal: Boolean
        get() =
            when (this) {
                RUNNING, PAUSED -> false
                COMPLETED, FAILED, CANCELLED, DISCONNECTED -> true
            }

    /** True for a failed or disconnected run; a cancelled run is not a failure. */
    val isFailure: Boolean
        get() =
            when (this) {
                RUNNING, PAUSED -> false
                COMPLETED -> false
                CANCELLED -> false
                FAILED, DISCONNECTED -> true
            }
}
