/*
 * Check result: managed installation and update availability, both nullable, plus vendor
 * installations keyed by string.
 */
package com.welterex.neo.agent.maintenance.core

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability

data class AgentsCheck(
    val managed: AgentInstallation?,
    val update: AgentUpdateAvailability?,
    val vendors: Map<String, AgentInstallation>
)
