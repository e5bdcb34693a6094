/*
 * Holds the managed agent plus vendor agents and classifies any id by which list contains it.
 */
package com.welterex.neo.agent.maintenance.core

import com.welterex.neo.plugin.backend.facade.maintenance.Agent

class AgentCatalog(
    val managed: Agent,
    val vendors: List<Agent>
) {
    val all: List<Agent> get() = listOf(managed) + vendors
    fun find(id: String): Agent? = all.find { it.id == id }
    /**
     * Ids matching neither the managed agent nor any vendor count as CUSTOM.
     */
    fun originOf(id: String): AgentOrigin = when (id) {
        managed.id      -> AgentOrigin.MANAGED
        else            -> if (vendors.any { it.id == id }) AgentOrigin.VENDOR else AgentOrigin.CUSTOM
    }
}
