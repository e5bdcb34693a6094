/*
 * Stores an agent's id, name, command and arguments as a config entry, then has the registry
 * reload its definitions.
 */
package com.welterex.neo.agent.maintenance.core

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.agent.maintenance.config.AgentConfigRepository
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import com.welterex.neo.plugin.backend.registry.BackendRegistry

class AddAgentUseCase(
    private val config: AgentConfigRepository,
    private val registry: BackendRegistry
) {
    suspend operator fun invoke(agent: Agent) {
        config.add(AgentConfigEntry(agent.id, agent.name, agent.command, agent.args))
        // Runs after the add so the reload includes the new entry.
        registry.reloadDefinitions()
    }
}
