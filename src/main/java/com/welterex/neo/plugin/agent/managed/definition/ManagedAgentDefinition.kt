package com.welterex.neo.plugin.agent.managed.definition

import java.net.URI

/** A managed agent's install identity. */
data class ManagedAgentDefinition(
    val id: String,
    val displayName: String,
    val channel: AgentChannel,
    val bootstrapUrl: URI,
    val installationDirectory: String,
    val packages: AgentPackages,
)
