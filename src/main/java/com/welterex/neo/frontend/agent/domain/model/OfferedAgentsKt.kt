/*
 * Decides which catalog entries a build offers: offers tests one id, and select applies that test
 * across a list, keeping its order.
 */
@file:JvmName("OfferedAgentsKt")

package com.welterex.neo.frontend.agent.domain.model

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry

/**
 * Whether this offering includes the catalog entry with [agentId].
 */
fun OfferedAgents.offers(agentId: String): Boolean =
    when (this) {
        // Accepts any id, even one missing from the catalog.
        OfferedAgents.All -> true
        is OfferedAgents.Only -> agentId == this.agentId
    }

/**
 * The entries this build offers, in the order they are given -- [offers] over a list.
 * [OfferedAgents.All] passes the list through unchanged.
 */
fun OfferedAgents.select(
    entries: List<AgentConfigEntry>,
): List<AgentConfigEntry> =
    when (this) {
        // Returns the same list instance, not a copy; under Only, no match gives an empty list.
        OfferedAgents.All -> entries
        is OfferedAgents.Only -> entries.filter { offers(it.id) }
    }
