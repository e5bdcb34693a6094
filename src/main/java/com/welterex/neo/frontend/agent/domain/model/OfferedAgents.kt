package com.welterex.neo.frontend.agent.domain.model

/**
 * The agents this build offers.
 */
sealed interface OfferedAgents {
    /** Every agent in the catalog. */
    data object All : OfferedAgents

    /** Exactly the agent with [agentId]. */
    data class Only(val agentId: String) : OfferedAgents
}
