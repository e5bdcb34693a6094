package com.welterex.neo.frontend.agent.presentation.component

/**
 * How an agent card behaves as a control.
 */
enum class AgentCardAvailability {
    /** Can be selected. */
    SELECTABLE,

    /** Fixed; not changeable by the user. */
    FIXED,

    /** Rendered but not interactive. */
    DISABLED,
}
