package com.welterex.neo.frontend.agent.domain.model

import com.welterex.neo.agent.maintenance.core.AgentOrigin

/**
 * A single agent offered to the user, with its origin and presence facts.
 */
data class AgentAvailability(
    val id: String,
    val label: String,
    val origin: AgentOrigin,
    val configured: Boolean,
    val installed: Boolean,
    /**
     * True when this agent has a known install page and is reported as not installed.
     */
    val installGuide: Boolean = false,
) {
    /** A custom agent is usable when configured; managed and vendor agents when installed. */
    val usable: Boolean get() = if (origin == AgentOrigin.CUSTOM) configured else installed

    /**
     * A managed agent is always selectable; other agents only when [usable].
     */
    val selectable: Boolean get() = origin == AgentOrigin.MANAGED || usable
}
