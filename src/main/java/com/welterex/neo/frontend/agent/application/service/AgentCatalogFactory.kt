/*
 * Builds the managed agent definition from fixed values and a bootstrap URL, or null when that URL
 * is empty. AgentCatalogFactory turns it into the agent catalog: the managed agent, maintained by
 * ManagedAgentMaintenance, plus the vendor CLI agents of the backend registry, and names the
 * entries a new agent config file starts with.
 */
package com.welterex.neo.frontend.agent.application.service

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.agent.maintenance.core.AgentCatalog
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.plugin.agent.managed.definition.AgentChannel
import com.welterex.neo.plugin.agent.managed.definition.AgentPackages
import com.welterex.neo.plugin.agent.managed.definition.ManagedAgentDefinition
import com.welterex.neo.plugin.agent.managed.runtime.ManagedAgentMaintenance
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import com.welterex.neo.plugin.backend.facade.maintenance.AgentIcon
import com.welterex.neo.plugin.backend.facade.maintenance.popularVendorAgents
import com.welterex.neo.plugin.settings.SettingsRegistry

import java.net.URI

/** Setting that points the managed agent's distribution elsewhere; the literal below is its default. */
const val BOOTSTRAP_URL_SETTING = "neo.agent.bootstrapUrl"

/**
 * Defines the managed agent's distribution and bootstrap location; null when no bootstrap URL is set.
 */
fun managedAgentDefinition(): ManagedAgentDefinition? {
    // takeIf turns an empty URL into null, so the let below is skipped.
    val url = (SettingsRegistry.open().readText(BOOTSTRAP_URL_SETTING) ?: "https://agent-distribution.example/main")
        .takeIf { it.isNotEmpty() }
    return url?.let {
        // Arguments are positional and must follow the constructor order; URI throws on a
        // malformed URL.
        ManagedAgentDefinition(
            "explyt-agent",
            "Neo",
            AgentChannel.parse("stable"),
            URI(it),
            "explyt-ai-agent",
            AgentPackages(
                "@explyt/ai-agent",
                "@explyt/acp-adapter",
            ),
        )
    }
}

/** The agents offered on this machine and the entries a new agent config file starts with. */
object AgentCatalogFactory {
    /**
     * The managed agent's launcher runs on the installation's own Node with these arguments; the
     * entry's command is not what starts it.
     */
    private const val MANAGED_COMMAND = "node"
    private val MANAGED_ARGS = listOf("acp")

    /** A new config file holds the managed agent alone; vendor agents are added from the agents panel. */
    val defaultBackends: List<AgentConfigEntry>
        get() = listOfNotNull(managedAgentDefinition()?.let { AgentConfigEntry(it.id, it.displayName, MANAGED_COMMAND, MANAGED_ARGS) })

    fun create(facade: PlatformFacade): AgentCatalog {
        val environment = facade.environment
        val definition = requireNotNull(managedAgentDefinition()) { "The managed agent has no bootstrap URL" }
        val managed = Agent.managed(
            id = definition.id,
            name = definition.displayName,
            icon = AgentIcon.EXPLYT,
            command = MANAGED_COMMAND,
            args = MANAGED_ARGS,
            lifecycle = ManagedAgentMaintenance(definition, facade),
        )
        val vendors = popularVendorAgents.map {
            it.agent(environment.processEnvironment(), environment.homeDirectory, environment::resolveExecutable)
        }
        return AgentCatalog(managed, vendors)
    }
}
