/*
 * Pairs the CLI and adapter package names of a managed agent.
 */
package com.welterex.neo.plugin.agent.managed.definition

data class AgentPackages(
    val cli: String,
    val adapter: String,
)
