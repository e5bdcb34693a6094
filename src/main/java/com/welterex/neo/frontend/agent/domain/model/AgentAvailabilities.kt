/*
 * Turns agent descriptions and installation records into the ordered list shown to the user,
 * resolving each entry's origin and installed state.
 */
@file:JvmName("AgentAvailabilityKt")

package com.welterex.neo.frontend.agent.domain.model

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.core.AgentOrigin
import com.welterex.neo.plugin.backend.facade.maintenance.Agent
import com.welterex.neo.plugin.backend.registry.BackendDescriptor

/**
 * Lists the managed agent (unless it is already configured), then the configured backends, then the
 * remaining vendor agents, each resolved to its origin and presence.
 */
fun AgentInstallations.availability(
    managed: Agent?,
    vendors: List<Agent>,
    backends: List<BackendDescriptor>,
): List<AgentAvailability> {
    val configured: Set<String> = backends.map { it.id }.toSet()
    val installations = this

    // An id matching the managed agent is MANAGED even if a vendor shares it; with no managed
    // agent, no id becomes MANAGED.
    fun availabilityOf(id: String, label: String): AgentAvailability {
        val vendor = vendors.firstOrNull { it.id == id }
        val origin = when {
            id == managed?.id -> AgentOrigin.MANAGED
            vendor != null -> AgentOrigin.VENDOR
            else -> AgentOrigin.CUSTOM
        }
        val cli = installations.vendors[id]
        return AgentAvailability(
            id = id,
            label = label,
            origin = origin,
            configured = id in configured,
            installed = when (origin) {
                AgentOrigin.MANAGED -> installations.managed is AgentInstallation.Installed
                // An unreadable vendor installation still counts as installed; an id missing from
                // the vendors map gives null and counts as not installed.
                AgentOrigin.VENDOR ->
                    cli is AgentInstallation.Installed || cli is AgentInstallation.Unreadable
                AgentOrigin.CUSTOM -> false
            },
            installGuide = vendor?.installPage != null && cli == AgentInstallation.NotInstalled,
        )
    }

    val ids = buildList {
        // A configured managed agent is skipped here and appears among the backends instead, still
        // as MANAGED. Example: managed m, backends [m, c], vendors [c, v] gives m, c, v, with c
        // labeled by its backend.
        managed?.let { m -> if (m.id !in configured) add(m.id to m.name) }
        backends.forEach { add(it.id to it.displayName) }
        // vendor agents not already listed
        vendors.filter { v -> none { it.first == v.id } }
            .forEach { add(it.id to it.name) }
    }
    return ids.map { (id, label) -> availabilityOf(id, label) }
}
