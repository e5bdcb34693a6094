/*
 * Builds the managed agent definition from fixed values and a bootstrap URL, or null when that URL
 * is empty.
 */
package com.welterex.neo.frontend.agent.application.service

import com.welterex.neo.plugin.agent.managed.definition.AgentChannel
import com.welterex.neo.plugin.agent.managed.definition.AgentPackages
import com.welterex.neo.plugin.agent.managed.definition.ManagedAgentDefinition

import java.net.URI

/**
 * Defines the managed agent's distribution and bootstrap location; null when no bootstrap URL is set.
 */
fun managedAgentDefinition(): ManagedAgentDefinition? {
    // takeIf turns an empty URL into null, so the let below is skipped.
    val url = "https://agent-distribution.example/main".takeIf { it.isNotEmpty() }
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
